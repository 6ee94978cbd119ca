package au.com.solravio.iplocation;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the IP-location web service where an address is. An empty address asks for the caller's
 * own.
 */
public class NetConn {
    private static final String TAG = NetConn.class.getSimpleName();

    /**
     * Returns the service's JSON answer, or null when the request fails.
     */
    static String getIPLocationInfo(Context ctx, String ipaddr) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ctx.getString(R.string.iplocationurl) + ipaddr);
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error fetching location info", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
