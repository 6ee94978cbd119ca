/*
 * Checks off the main thread that the Internet is actually reachable, not just that a network is
 * up. doInBackground probes an endpoint that answers with an empty 204, and onPostExecute then
 * shows a long toast on the main thread when the probe failed.
 */
package au.com.solravio.iplocation;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckNetAccess extends AsyncTask<Void,Void,Boolean> {
    private static final String TAG = CheckNetAccess.class.getSimpleName();
    private Context mctx;

    CheckNetAccess(Context ctx) { mctx = ctx; }


    @Override
    protected Boolean doInBackground(Void... voids) {
        //this method checks if there is a Internet facing problem with the access to the data network
        HttpURLConnection connection = null;
        try {

            URL url = new URL("http://clients3.google.com/generate_204");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            // Only the connect step is bounded at 1.5 s; no read timeout is set, so reading the
            // response can take longer.
            connection.setConnectTimeout(1500);
            connection.connect();
            // Only an exact 204 with zero content length counts as reachable; any other status,
            // such as a 200 with a body, yields false.
            return (connection.getResponseCode() == 204 && connection.getContentLength() == 0);

        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if(!result) {
            Toast.makeText(mctx,"There is a problem with your Internet access",
                    Toast.LENGTH_LONG).show();
        }
    }
}
