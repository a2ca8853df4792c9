/*
 * Downloads one URL to a local file on an AsyncTask while a partial wake lock keeps the CPU
 * running. onPreExecute takes the lock and reports the start. doInBackground streams the response
 * into a temporary file beside the target and, only when the copy finished, replaces the target
 * with it. onPostExecute releases the lock and reports success, or an error with an empty message.
 */
package io.dcloud.uniplugin.upload_download.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownLoadTask extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = FileDownLoadTask.class.getName();
    private PowerManager.WakeLock mWakeLock;
    private IDownloadListener mDownloadListener;
    private Context mContext;
    /**
     * Suffix for the temporary file; for example, target /x/a.pdf is first written as
     * /x/a.pdf.tmp.
     */
    public static final String TEMP_DOWNFILE_TAIL = ".tmp";

    public FileDownLoadTask(IDownloadListener listener, Context context) {
        mContext = context;
        mDownloadListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        if (mDownloadListener != null) {
            mDownloadListener.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {
        // Expects two arguments in this order: the URL, then the target file path.
        String urlPath = sUrl[0];
        String path = sUrl[1];

        String tmpPath = path + TEMP_DOWNFILE_TAIL;

        HttpURLConnection connection = null;
        boolean success = false;

        try {
            URL url = new URL(urlPath);

            connection = (HttpURLConnection) url.openConnection();
            InputStream input = connection.getInputStream();

            OutputStream output = getOutputStream(tmpPath);

            // A null stream from getOutputStream counts as failure, and nothing is copied.
            success = output != null && copyStream(input, output);

            File tmpFile = new File(tmpPath);
            File targetFile = new File(path);
            // replace any existing target file with a finished temp file
            if (success) {
                // An existing target is deleted first so the renamed temp file can take its place.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                tmpFile.renameTo(targetFile);
            }
        } catch (IOException e) {
            // An IOException from connecting or reading leaves success false, which onPostExecute
            // turns into onError.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return success;
    }

    /**
     * Creates the file if needed and returns null, instead of throwing, when it can't be created
     * or opened.
     */
    private OutputStream getOutputStream(String pathName) {
        FileOutputStream fos = null;
        try {
            File file = new File(pathName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    file = null;
                }
            }
            if (null != file) {
                fos = new FileOutputStream(file);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return fos;
    }

    /**
     * Copies one byte at a time through 8192-byte buffers until end of stream, and closes both
     * streams itself. It returns true only if the loop reached the end without an IOException. A
     * failure while flushing or closing is only logged and does not change the result.
     */
    private boolean copyStream(InputStream in, OutputStream os) {
        boolean success = false;
        InputStream input = new BufferedInputStream(in, 8192);
        OutputStream output = new BufferedOutputStream(os, 8192);
        try {
            int oneByte;
            while ((oneByte = input.read()) != -1) {
                output.write(oneByte);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mDownloadListener != null) {
            mDownloadListener.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Released before the callbacks run, pairing with the acquire in onPreExecute.
        mWakeLock.release();
        if (!success) {
            if (mDownloadListener != null) {
                mDownloadListener.onError("");
            }
        } else {
            if (mDownloadListener != null) {
                mDownloadListener.onSuccess();
            }
        }
    }

}
