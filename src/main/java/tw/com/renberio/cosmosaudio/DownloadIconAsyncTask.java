/*
 * Downloads one file over HTTP GET on a background thread and notifies a listener on the main
 * thread when the file is complete. doInBackground takes the URL and the local destination path,
 * streams the body to disk in 1024-byte chunks, and returns one of the DOWNLOAD_* codes.
 * onPostExecute reads that code and the path stored in mIconLocalPath. A download that is
 * cancelled or fails part way deletes its partial file, so the listener fires only for a finished
 * file that still exists.
 */
package tw.com.renberio.cosmosaudio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Runs with two String parameters (source URL, then local file path), Integer percentage progress,
 * and an Integer DOWNLOAD_* result code.
 */
public class DownloadIconAsyncTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Callback for a completed download; it carries no path, so the caller must already know the
     * file name it passed in.
     */
    public interface DownloadIconListener {
        void onDownloadIconComplete();
    }

    private Context mContext;
    private DownloadIconListener mDownloadListener;
    /**
     * Set only after the stream reached its end, so a non-null value means the whole body was
     * written to this path.
     */
    private String mIconLocalPath;
    /**
     * Result codes returned by doInBackground; onPostExecute acts only on DOWNLOAD_OK.
     */
    private final static int DOWNLOAD_OK = 0;
    private final static int DOWNLOAD_CANCELLED = 1;
    private final static int DOWNLOAD_ERROR_URL = 2;
    private final static int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
    private final static int DOWNLOAD_ERROR_EXCEPTION = 4;

    public DownloadIconAsyncTask(Context context, DownloadIconListener listener) {
        mContext = context;
        mDownloadListener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(String... params) {
        int result = DOWNLOAD_OK;
        // params[0] must be the URL and params[1] the destination path; fewer than two arguments
        // throws ArrayIndexOutOfBoundsException before the try block is entered.
        String iconURL = params[0];
        String iconFileName = params[1];
        boolean downloaded = false;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(iconURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 skips file creation entirely, so nothing is written or
            // deleted for it.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                input = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(input);
                // The file is written afresh, so it holds exactly the downloaded bytes.
                output = new FileOutputStream(iconFileName);
                byte data[] = new byte[1024];
                long total = 0;
                long lenghtOfFile = connection.getContentLength();
                while (true) {
                    int count = bis.read(data);
                    if (-1 == count) {
                        downloaded = true;
                        break;
                    }
                    total += count;
                    // Percent of the declared Content-Length read so far, e.g. 512 of 2048 bytes
                    // gives 512*100/2048 = 25.
                    publishProgress((int) (total * 100 / lenghtOfFile));
                    // The cancel check comes before the write, so the chunk just read is dropped.
                    // A cancelled download leaves no partial file behind (see finally).
                    if(this.isCancelled()) {
                        break;
                    }
                    output.write(data, 0, count);
                }
                // On this path the stream is closed here and again in the finally block; a second
                // close of a FileOutputStream has no effect.
                output.flush();
                output.close();
                bis.close();

                // downloaded is true only when read returned -1; leaving the loop through the
                // cancel check leaves it false.
                if (downloaded) {
                    mIconLocalPath = iconFileName;
                } else {
                    result = DOWNLOAD_CANCELLED;
                }
            } else {
                result = DOWNLOAD_HTTP_CONNECTION_FAILURE;
            }
        } catch (MalformedURLException e) {
            result = DOWNLOAD_ERROR_URL;
            e.printStackTrace();
        } catch (Exception e) {
            result = DOWNLOAD_ERROR_EXCEPTION;
            e.printStackTrace();
        } finally {
            // Close connection
            if (connection != null) {
                connection.disconnect();
            }
            // A failure closing the input overrides the result with DOWNLOAD_ERROR_EXCEPTION even
            // after a complete download, which also keeps the listener from firing.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    result = DOWNLOAD_ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A download that did not reach its end removes its partial file.
                if (!downloaded)  FileUtility.deleteFile(iconFileName);
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onCancelled(Integer integer) {
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Failure codes end here without any callback; a cancelled task never reaches this method,
        // since AsyncTask calls onCancelled instead.
        if (DOWNLOAD_OK != result) {
            return;
        }

        // The file is checked again on disk, so it must still exist when the main thread runs
        // this.
        if (mIconLocalPath != null && FileUtility.isFileExist(mIconLocalPath)) {
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadIconComplete();
            }
        }
    }
}
