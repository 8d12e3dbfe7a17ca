/*
 * Downloads a remote URL into a local file synchronously inside the constructor, so construction
 * blocks until the copy ends or fails. The outcome is recorded in LOAD and ERROR for later reads
 * through isLoad and getError. contentLength first checks for status 200 and a positive length;
 * only then is the URL opened again and streamed through a CallbackByteChannel, which reports
 * progress to this object's callback. callback forwards rounded increases to the static
 * Main.setProcess.
 */
package ru.velletra;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class MyDownload implements  ProgressCallBack {

    public Main MainFunction;
    /**
     * Last progress value passed to Main.setProcess; starting at 0 means a rounded progress of 0
     * is never reported.
     */
    public int prev = 0;
    Boolean LOAD = false;
    String ERROR = "";

    public MyDownload(File file, Main mainfunction, String remoteURL) {

        this.MainFunction = mainfunction;

        try {
            URL url = new URL(remoteURL);

            // A size of -1 (non-200 status or a failed connection) or 0 skips the download and
            // leaves LOAD false, with ERROR already set by contentLength.
            long Size =  contentLength(url);

            if (Size > 0) {

                // Both streams are closed when the copy ends or fails.
                try (ReadableByteChannel readChannel = new CallbackByteChannel(Channels.newChannel(url.openStream()), Size, this);
                     FileOutputStream fileOS = new FileOutputStream(file.getAbsolutePath())) {
                    FileChannel writeChannel = fileOS.getChannel();

                    long position = 0;
                    long blockSize;

                    // newer devices take the whole file in one transfer, older ones in 8 KB blocks
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                        blockSize = Size;
                    }
                    else {
                        blockSize = (long) (8192);
                    }

                    long nread;

                    // Each transferFrom copies at most blockSize bytes starting at position; the
                    // loop advances position by each count and stops at the first transfer that
                    // returns 0.
                    while ((nread = writeChannel.transferFrom(readChannel, position, blockSize)) > 0) {
                        position += nread;

                    }
                }

                // Reached only when the copy loop finished and both channels closed without an
                // exception.
                LOAD = true;
            }

        } catch (Exception e) {

            // Any failure, including a malformed URL, replaces ERROR with this text and leaves
            // LOAD false.
            ERROR = "LOAD "+e.toString();
        }

    }

    public static void main(String[] args) {
    }

    public boolean isLoad () {
        return  LOAD;
    }

    public String getError () {
        return  ERROR;
    }

    @Override
    public void callback(CallbackByteChannel rbc, double progress) {

        int pr = (int) Math.round(progress);

        // Example: progress 12.4 rounds to 12 and is sent; 12.6 rounds to 13 and is sent; a later
        // 12.9 also rounds to 13 and is dropped.
        if (pr > prev) {

            Main.setProcess(pr);
            prev = pr;
        }

    }

    int contentLength(URL url) {
        HttpURLConnection connection;
        // Stays -1 whenever the status is not 200 or the connection throws.
        int contentLength = -1;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() == 200) {



                contentLength = connection.getContentLength();

                if (contentLength>0) {

                    // Clears any earlier error, so a later message comes only from the download
                    // itself.
                    ERROR = "";
                }
                else {
                    ERROR = "FILE SIZE 0";
                }

            }
            else {

                ERROR = "HTTP STATUS "+connection.getResponseCode();
            }
            // Closes only this probe connection; the download opens its own stream through
            // openStream.
            connection.disconnect();

        }
        catch(Exception ex)
        {
            ERROR ="NOT CONNECTION|"+ex.getMessage();
        }
        return contentLength;
    }
}
