/*
 * Bridges a web page's file input to Android pickers and the camera, and hands the chosen content
 * URIs back through a WebView ValueCallback. The owner's lifecycle must reach onCreate first,
 * since that is where the single result launcher is registered. A caller then stores the page's
 * callback with setCallback and starts one of the pick or capture methods. The result handler
 * answers that callback exactly once per result. currentPhotoPath is the shared state that carries
 * a camera output file from the launch to the result. The permission helpers are separate and only
 * ask for access.
 */
package ru.velletra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetResultActivity implements DefaultLifecycleObserver {
    /**
     * URI of the file a camera capture was told to write to. It is set right after launching a
     * capture, read when no data URI comes back, and cleared by setCallback.
     */
    public Uri currentPhotoPath;
    private final ActivityResultRegistry mRegistry;
    /**
     * Null until the owner's onCreate has run. takePdf, takePhoto, takeVideo and takeGpx check for
     * this; openFileExplorer, CameraPhoto and CameraVideo do not.
     */
    public ActivityResultLauncher<Intent> getResult;
    public Activity activity;
    public Context context;
    private static final int STORAGE_PERMISSION_CODE = 123;
    /**
     * Callback for the pending file request. It must be set through setCallback before a launch,
     * because the result handler calls it directly and then drops it.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    public GetResultActivity(Context cont, Activity act, ActivityResultRegistry registry) {
        context = cont;
        activity = act;
        mRegistry = registry;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Registering under a fixed key ties the launcher to the owner's lifecycle, so every
        // launch from this object shares this one handler.
        getResult = mRegistry.register("key", owner, new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.d("CONSOLE", "ACTIVITY RESULT OK");
                        // On success, a returned data URI is delivered as a one-element array.
                        // Without one, a capture delivers the file the camera wrote to, else an
                        // empty array is sent rather than null.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            String dataString = null;
                            if (intent != null) dataString = intent.getDataString();
                            Uri[] res;
                            if (dataString != null) res = new Uri[]{Uri.parse(dataString)};
                            else if (currentPhotoPath != null) res = new Uri[]{currentPhotoPath};
                            else res = new Uri[]{};
                            mUploadMessage.onReceiveValue(res);
                            mUploadMessage = null;

                            // Clearing it keeps a later plain pick from falling back to an old
                            // capture file.
                            currentPhotoPath = null;
                        } else {
                            // A null value tells the WebView that the choice was cancelled.
                            // currentPhotoPath is left as it is here, and the next setCallback
                            // clears it.
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                    }
                });
    }

    /**
     * This also resets currentPhotoPath, so it has to be called before CameraPhoto or CameraVideo.
     * Calling it afterwards would wipe the capture file that the result needs.
     */
    public void setCallback(ValueCallback<Uri[]> Message) {
        currentPhotoPath = null;
        mUploadMessage = Message;
    }

    /**
     * Does nothing when read access is already granted. After an earlier denial that calls for a
     * rationale, Q and later only show a dialog whose buttons just close it. Older versions, and
     * the first ask, request the permission with code 123.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    new AlertDialog.Builder(context)
                            .setTitle("Доступ к файлам")
                            .setMessage("Ранее вы запретили доступ к файлам. Теперь для загрузки файлов Вам необходимо зайти в настройки приложения, и включить уведомления")
                            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            })
                            .setNegativeButton("закрыть", (dialog, id) -> {
                                dialog.cancel();
                            })
                            .show();
                } else ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            } else ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * Asks for camera and external write access together, with request code 0, but only while the
     * camera permission is missing.
     */
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * An empty type opens an image chooser. Any other type, for example "application/pdf",
     * launches GET_CONTENT directly, with the Documents directory path as the data and the given
     * MIME type.
     */
    public void openFileExplorer(String type) {
        String filePath = Environment.getExternalStorageDirectory()
                + java.io.File.separator + Environment.DIRECTORY_DOCUMENTS + java.io.File.separator;
        java.io.File file = new java.io.File(filePath);
        android.net.Uri selectedUri = android.net.Uri.parse(file.toString());
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (!type.equals("")) {
            i.setDataAndType(selectedUri, type);
            getResult.launch(i);
        } else {
            i.setType("image/*");
            Intent intent = Intent.createChooser(i, "Выберите файл");
            getResult.launch(intent);
        }
    }

    public void takePdf() {
        Intent pdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pdfIntent.setType("application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if(getResult != null) getResult.launch(pdfIntent);
    }

    public void takePhoto() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(pickIntent, "Выберите изображение");
        if(getResult != null) getResult.launch(chooser);
    }

    public void takeVideo() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(pickIntent, "Выберите видео");
        if(getResult != null) getResult.launch(chooser);
    }

    public void takeGpx() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("application/gpx+xml");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        if(getResult != null) getResult.launch(chooseFile);
    }

    /**
     * Offers the gallery pick list with a camera capture added as an extra initial choice. The
     * capture writes to a new temp file in the app's own Pictures directory.
     */
    public void CameraPhoto() {
        File fileImg = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The prefix is the formatted time plus "_". createTempFile appends a unique part and
            // ".jpg", so two captures in the same second still get different files.
            String imageFileName = timeStamp + "_";
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            fileImg = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException ignored) {
        }
        // If the file cannot be created, nothing is launched and the callback stored earlier
        // receives no value.
        if (fileImg != null) {
            // The authority must match a FileProvider declared by the app, otherwise getUriForFile
            // throws. The content URI lets the camera app write into private storage.
            Uri fileURI = FileProvider.getUriForFile(context, "ru.velletra", fileImg);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooser = Intent.createChooser(pickIntent, "Выберите действие");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            getResult.launch(chooser);
            // This is stored only after launch. The result arrives asynchronously later, so it is
            // in place by the time the handler reads it.
            currentPhotoPath = fileURI;
        }
    }

    /**
     * Same flow as CameraPhoto but for video. It writes an ".mp4" temp file into the same Pictures
     * directory and reuses currentPhotoPath for the capture URI.
     */
    public void CameraVideo() {
        File fileVideo = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = timeStamp + "_";
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            fileVideo = File.createTempFile(imageFileName, ".mp4", storageDir);
        } catch (IOException ignored) {
        }
        if (fileVideo != null) {
            Uri fileURI = FileProvider.getUriForFile(context, "ru.velletra", fileVideo);
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            Intent chooser = Intent.createChooser(pickIntent, "Выберите действие");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takeVideoIntent});
            getResult.launch(chooser);
            currentPhotoPath = fileURI;
        }
    }
}
