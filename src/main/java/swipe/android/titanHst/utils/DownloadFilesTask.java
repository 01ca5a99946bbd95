/*
 * Downloads one URL into a local file on a background thread and reports start, byte progress and
 * the outcome to an optional listener. doInBackground ignores its varargs and uses the URL and
 * file given to the constructor. downloadFile opens the connection and saveToFile streams the body
 * to disk. onPostExecute then turns the boolean result into onError or onComplete.
 */
package swipe.android.titanHst.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DownloadFilesTask extends AsyncTask<String, Integer, Boolean> {
    String url;
    File file;

    DownloadProgress listener = null;

    public interface DownloadProgress {
        void onStart();
        void onProgress(float progress, float total);
        void onError();
        void onComplete(File file);
    }

    public DownloadFilesTask(File file, String url, DownloadProgress listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    /**
     * Runs on the worker thread, so onStart and every onProgress call happen off the main thread;
     * only onPostExecute runs on the main thread.
     */
    @Override
    protected Boolean doInBackground(String... Url) {
        if (listener != null) {
            listener.onStart();
        }

        return downloadFile(url, file);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            if (success == false) {
                listener.onError();
            } else {
                listener.onComplete(file);
            }
        }
    }

    /**
     * Returns false on any IOException while opening or connecting. The finally block disconnects
     * in every case, including after saveToFile has returned.
     */
    public boolean downloadFile(String strUrl, File file) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            return saveToFile(urlConnection, file);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }

    public boolean saveToFile(HttpURLConnection urlConnection, File file) {
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
            fileOutput = new FileOutputStream(file);
            inputStream = urlConnection.getInputStream();

            //total size
            int totalSize = urlConnection.getContentLength();

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Progress is measured against getContentLength, which is -1 when the server sends no
            // length, so listeners then see a total of -1.
            int total = 0;
            // Reads in chunks of up to 1024 bytes; with full reads, a 2500-byte body reports 1024,
            // 2048, then 2500. If an exception ends the loop, the partly written file stays on
            // disk.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                if (listener != null) {
                    total += bufferLength;
                    listener.onProgress(total, totalSize);
                }
                fileOutput.write(buffer, 0, bufferLength);
            }
            //close the output stream when complete //
            fileOutput.close();
            return true;

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fileOutput);
            IOUtils.closeQuietly(inputStream);
        }

        return false;
    }
}
