/*
 * Handles a web page's file-input request inside a WebView by choosing camera capture, the file
 * explorer, or the photo, video or PDF pickers that GetResultActivity provides. The WebView's
 * callback is handed to mResult before anything else, so whichever action runs can deliver the
 * chosen URIs there. The choice depends on the accept types, matched as exact strings, and on
 * whether capture is enabled. In every branch photo is preferred over video, and video over PDF. A
 * camera permission request precedes capture and a storage permission request precedes every other
 * action.
 */
package ru.velletra;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient{
    private GetResultActivity mResult;
    public Context context;
    public Activity activity;

    public MyWebChromeClient(Context context, Activity act, GetResultActivity result) {
        this.activity = act;
        this.mResult = result;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        Log.d("CONSOLE", "CHOSE FILE OPEN");

        boolean photo = false;
        boolean pdf = false;
        boolean video = false;
        boolean camera = false;
        boolean fileman = false;

        // Stored first so the pending callback is available to whichever action below completes
        // the chooser.
        mResult.setCallback(filePathCallback);
        String[] types = new String[]{};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            types = fileChooserParams.getAcceptTypes();
        }

        // Exact matching: "image/png" or "image/jpeg" set no flag, and an empty list leads to the
        // GPX explorer below.
        for (String typeTmp : types) {

            Log.d("CONSOLE", "CHOSE FILE OPEN "+typeTmp);

            if (typeTmp.equals("image/*")) {
                photo = true;
            }
            if (typeTmp.equals("video/*")) {
                video = true;
            }
            if (typeTmp.equals("application/pdf")) {
                pdf = true;
            }
            // ".fileman" in the accept list asks for the system file explorer
            if (typeTmp.equals(".fileman")) {
                fileman = true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isCaptureEnabled reflects the capture attribute of the page's file input.
            camera = fileChooserParams.isCaptureEnabled();
        }

        // Capture mode prefers photo over video; a capture of any other type opens a picker below.
        if (camera && (photo || video)) {

            mResult.requestCameraPermission();

            if (photo) {
                mResult.CameraPhoto();
            }
            else if (video) {
                mResult.CameraVideo();
            }
        }
        else {

            mResult.requestStoragePermission();

            // Example: ".fileman" with "application/pdf" opens the explorer filtered to
            // application/pdf; ".fileman" alone falls through to application/gpx+xml.
            if (fileman) {

                if (photo) {
                    mResult.openFileExplorer("image/*");
                }
                else if (video) {
                    mResult.openFileExplorer("video/*");
                }
                else if (pdf) {
                    mResult.openFileExplorer("application/pdf");
                }
                else {

                    Log.d("CONSOLE", "CHOSE FILE OPEN Pfile manager");
                    mResult.openFileExplorer("application/gpx+xml");
                }

            }
            else {

                // Without ".fileman" each recognised type uses its own picker; with none
                // recognised the explorer opens for application/gpx+xml.
                if (photo) {
                    mResult.takePhoto();
                }
                else if (video) {
                    mResult.takeVideo();
                }
                else if (pdf) {
                    mResult.takePdf();
                }
                else {

                    mResult.openFileExplorer("application/gpx+xml");
                }
            }
        }


        // Returning true tells the WebView that the app handles the chooser, so the callback
        // stored in mResult must eventually be invoked.
        return true;
    }

}
