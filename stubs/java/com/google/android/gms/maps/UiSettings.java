/* Stand-in for the Google Maps SDK, whose map needs Google Play services on a device. */
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
