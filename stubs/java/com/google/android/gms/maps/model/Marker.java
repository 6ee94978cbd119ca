/* Stand-in for the Google Maps SDK, whose map needs Google Play services on a device. */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /** The stand-in map's view always shows each marker's title. */
    public void showInfoWindow() {
    }

    @Override
    public String toString() {
        return options.title + " at " + options.position;
    }
}
