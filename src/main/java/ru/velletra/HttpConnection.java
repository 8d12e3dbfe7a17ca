/*
 * Sends one form-encoded POST per task to an API server on a background thread and delivers the
 * outcome on the main thread. The body is the query with the current time, the hour and an MD5 of
 * the query appended. The reply must be JSON with a true "result" and a "data" field. Error is the
 * state that doInBackground and onPostExecute share: when it is null the callback's onSuccess gets
 * the result, which may be null, and otherwise onFailure gets the message.
 */
package ru.velletra;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Non-null means failure. onPostExecute checks this field, not the returned object, when
     * choosing between onSuccess and onFailure.
     */
    public String Error = null;
    private final String Query;
    private final ru.velletra.CustomCallback<JSONObject> mCallback;
    public Context mContext;

    public HttpConnection(Context context, String query, ru.velletra.CustomCallback callback) {
        this.Query = query;
        this.mCallback = callback;
        mContext = context;
    }

    public void LogShow(String text){
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Calendar now = Calendar.getInstance();
        long TimeNow = now.getTimeInMillis();
        int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
        String Md5 = md5(Query);
        // For example, query "a=1" becomes "a=1&timenow=<epoch ms>&hour=<0-23>&md5=<32 hex
        // chars>". The hash covers only the original query, not the appended time fields.
        String QueryMd5 = Query + "&timenow=" + TimeNow + "&hour=" + hourOfDay + "&md5=" + Md5;
        URL url = null;
        try {
            // The server's address: the system property velletra.server points it at another server.
            url = new URL(System.getProperty("velletra.server", "https://api.service.example/"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Reads time out after 10 s and connecting after 15 s. Either timeout lands in the
            // outer catch as an error message.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            byte[] postData = QueryMd5.getBytes(StandardCharsets.UTF_8);
            try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                wr.write(postData);
                wr.flush();
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String temp;
                // Lines are joined without separators. This keeps JSON intact, but it would merge
                // the lines of a multi-line text reply.
                while ((temp = bufferedReader.readLine()) != null) {
                    sb.append(temp);
                }
            }
            String response = sb.toString();
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == 200) {
                JSONObject ResponseJson;
                try {
                    ResponseJson = new JSONObject(response);
                    if (ResponseJson.has("result") && ResponseJson.getBoolean("result")) {
                        if (ResponseJson.has("data")) {
                            try {
                                String type = ResponseJson.getString("type");
                                // With type "obj", "data" holds a JSON string that is parsed into
                                // the returned object. With "arr", the whole reply is returned so
                                // the caller can read "data" itself. Any other type returns null
                                // with Error still null, which reaches onSuccess(null).
                                if(type.equals("obj")) {
                                    return new JSONObject(ResponseJson.getString("data"));
                                } else if(type.equals("arr")) {
                                    return ResponseJson;
                                } else return null;
                            } catch (JSONException e) {
                                Error = e.getMessage();
                                return null;
                            }
                        } else { // NOT DATA
                            Error = "Response ERROR in NOT DATA: " + response;
                        }
                    } else {
                        // Used when "result" is false or absent. It is replaced by the server's
                        // "error" text when one is present.
                        Error = "Response ERROR Unknown";
                        if (ResponseJson.has("error")) { // DATA
                            Error = "Response ERROR in DATA: " + ResponseJson.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    Error = e.getMessage();
                    return null;
                }
                return null;
            } else {
                Error = "Response code is url: " + statusCode;
                return null;
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name from toString keeps Error
            // non-null and the task still reports failure.
            Error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            if(Error == null) mCallback.onSuccess(result);
            else mCallback.onFailure(Error);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task reports whatever Error holds, which can be null if it was cancelled
        // before any failure.
        mCallback.onFailure(Error);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: 32
     * characters, or "" if MD5 is unavailable.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes the byte unsigned. For example, byte -1 becomes 255 and
                // then "ff". Byte 10 gives "a", which the loop pads to "0a" so every byte takes
                // two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
