/*
 * Loader that fetches location data for one IP address on a background thread through
 * NetConn.getIPLocationInfo, passing the address unchanged.
 */
package au.com.solravio.iplocation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

public class LocationLoader extends AsyncTaskLoader<String> {

    String txtIPAddr;
    Context ctx;

    public LocationLoader(@NonNull Context context, String ipaddr) {
        super(context);
        txtIPAddr = ipaddr;
        ctx=context;
    }


    @Nullable
    @Override
    public String loadInBackground() {
        return NetConn.getIPLocationInfo(ctx,txtIPAddr);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept here, so every start forces a fresh load.
        forceLoad();
    }
}
