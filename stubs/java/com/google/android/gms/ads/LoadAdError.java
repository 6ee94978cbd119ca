/* Stand-in for the Google Mobile Ads SDK, an ad service that is not served here: no ad fills. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
