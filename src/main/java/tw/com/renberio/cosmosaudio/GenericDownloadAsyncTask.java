/*
 * Fetches a URL's body as a UTF-8 string on a background thread while a non-cancelable spinner
 * dialog covers the screen. onPreExecute shows the dialog, doInBackground records any failure in
 * mErrorCode and returns the text, and onPostExecute or onCancelled dismisses the dialog. The
 * listener then gets either the text or a failure call; an empty body counts as failure.
 */
package tw.com.renberio.cosmosaudio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Expects a single parameter, the URL; progress is never published.
 */
public class GenericDownloadAsyncTask extends AsyncTask<String, Integer, String> {
    public interface GenericDownloadListener {
        void onGenericDownloadSuccessfully(String strResponse);
        void onGenericDownloadConnectionFailure();
    }

    private Context mContext;
    /**
     * Created in onPreExecute, so the dismiss calls in onCancelled and onPostExecute rely on that
     * having run first.
     */
    private ProgressDialog mProgressDialog;
    private GenericDownloadListener mListener;
    private String mMessageTip;

    private static final int ERROR_URL = 1;
    private static final int ERROR_EXCEPTION = 2;
    /**
     * 0 means success; written on the background thread and read in onPostExecute.
     */
    private int mErrorCode = 0;

    public GenericDownloadAsyncTask(Context context, GenericDownloadListener listener, String message) {
        mContext = context;
        mListener = listener;
        mMessageTip = message;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(this.mContext);
        mProgressDialog.setMessage(mMessageTip);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String responseText = null;

        String strURL = params[0];
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // The status code is not checked here; for HTTP error statuses getInputStream throws
            // an IOException, which lands in the generic catch as ERROR_EXCEPTION.
            connection.getResponseCode();
            inputStream = connection.getInputStream();
            mErrorCode = 0;
            // Convert the InputStream into a string
            responseText = readIt(inputStream);
        } catch (MalformedURLException e) {
            mErrorCode = ERROR_URL;
            e.printStackTrace();
        } catch (Exception e) {
            mErrorCode = ERROR_EXCEPTION;
            e.printStackTrace();
        } finally {
            // Close connection
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    mErrorCode = ERROR_EXCEPTION;
                    e.printStackTrace();
                }
            }
        }

        return responseText;
    }

    @Override
    protected void onCancelled(String s) {
        // A cancelled task skips onPostExecute and so any listener call, so the dialog must be
        // dismissed here or it stays on screen.
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        // Failure covers a recorded error, a null result left by an exception, and a zero-length
        // body from a request that otherwise succeeded.
        if ( 0 != mErrorCode || null == result || 0 == result.length() ) {
            if (mListener != null) {
                mListener.onGenericDownloadConnectionFailure();
            }
        } else {
            if (mListener != null) {
                mListener.onGenericDownloadSuccessfully(result);
            }
        }
    }

    /** Reads an InputStream and converts it to a String.
     */
    private String readIt(InputStream input) throws IOException, UnsupportedEncodingException {
        // Decodes as UTF-8 whatever charset the server declares, reading 1024 chars at a time
        // until read returns -1.
        Reader reader = new InputStreamReader(input, "UTF-8");
        final int bufSize = 1024;
        char[] buffer = new char[bufSize];
        int len = 0;
        StringBuilder sb = new StringBuilder();
        while (true) {
            len = reader.read(buffer);
            if (-1 == len) {
                break;
            }
            sb.append(buffer, 0, len);
        }
        return sb.toString();
    }
}
