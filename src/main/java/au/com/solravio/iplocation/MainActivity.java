/*
 * Looks up where an IP address is, shows city, region and country as text and pins the coordinates
 * on a map, with free lookups capped at REQSPERDAY per rolling day. onCreate and
 * ValidateAndComputeLocInfo share one rule: reset or raise requestCount against lastAccessTime,
 * and only when online and under the cap start loader 0. Its JSON string reaches onLoadFinished,
 * which fills the text and latitudelongitude; getMapAsync then leads to onMapReady, which places
 * the marker. Over the cap, a countdown and a rewarded-ad button appear, and the reward zeroes the
 * count. onPause saves the count and time, and onCreate restores them.
 */
package au.com.solravio.iplocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<String>, OnMapReadyCallback {

    //defining our own class TAG
    private static final String LOG_TAG = "IPLOC " + MainActivity.class.getSimpleName();

    private static final String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private Pattern pattern;
    private Matcher matcher;

    private TextView txtAddr;
    private TextView txtIPInfoLink;
    private Button btnRewardAd;
    private View lineaddr;

    private EditText edtxtIPAddr;
    private String ipaddr;

    //We need a latitude-longitude pair to pin out location on the map
    private LatLng latitudelongitude;
    /**
     * Null until onMapReady first runs; onLoadFinished uses that to skip map work before a map
     * exists.
     */
    private GoogleMap gooMap;

    /**
     * Replaced by createAndLoadRewardedAd each time an ad closes, so the click handler always uses
     * the newest instance.
     */
    private RewardedAd mrewardedAd;

    //banner ad
    private AdView mbannerAd;

    //For keeping track of 'free' API request counts and facilitating reward day block resets
    private int requestCount=0;
    /**
     * Epoch milliseconds of the last allowed lookup; a stored 0 on first run makes the day check
     * treat the day as over.
     */
    private long lastAccessTime=0;

    /**
     * getPreferences gives a file private to this activity class, so only MainActivity reads these
     * keys.
     */
    private SharedPreferences mPreferences;
    /**
     * 24 × 60 × 60 × 1000; the window rolls from lastAccessTime and is not a calendar day.
     */
    private static final long MILLISPERDAY=86400000;
    /**
     * onPause writes and onCreate reads these keys, so both sides must keep the same strings.
     */
    private static final String APIREQCNT= "API_REQUEST_COUNT";
    private static final String LASTACCESSTIMEMILLIS="API_ACCESS_TIME";

    /**
     * A lookup is allowed while requestCount, after the day check and any increment, is below
     * this, so from a reset the values 0, 1 and 2 pass and 3 blocks.
     */
    private static final int REQSPERDAY = 3;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //adding ad (rewarded) after successful initialize
        MobileAds.initialize(this,getString(R.string.appid));
        // Starts loading the first rewarded ad early, so it is likely ready when the over-limit
        // button appears; the method also stores it in mrewardedAd.
        createAndLoadRewardedAd();

        //the data store from which to get our request count and user access time
        //we want this data to persist even on reboot of the device
        mPreferences = getPreferences(Context.MODE_PRIVATE);

        // The view lookups below need this layout inflated first.
        setContentView(R.layout.activity_main);
        edtxtIPAddr = findViewById(R.id.editip);
        txtAddr = findViewById(R.id.txtaddr);
        txtIPInfoLink = findViewById(R.id.txtIPInfo);
        // The link and the reward button stay hidden unless the limit is hit.
        txtIPInfoLink.setVisibility(View.GONE);
        btnRewardAd = findViewById(R.id.btnReward);
        btnRewardAd.setVisibility(View.GONE);


        // The reward is one of only two things that set requestCount back to 0; the other is a
        // full day passing since lastAccessTime.
        btnRewardAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() is tried only on a loaded ad; otherwise the click only logs, and the user
                // must tap again once loading has finished.
                if (mrewardedAd.isLoaded()) { //should be though..
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                        }
                        @Override
                        public void onRewardedAdClosed() {
                            // create and load a new ad when the current one is closed
                            //   so that it's available when another button click is coming in
                            mrewardedAd = createAndLoadRewardedAd();
                        }
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem reward) {
                            // User earned reward.
                            requestCount=0;
                            // The count is zeroed first, then ValidateAndComputeLocInfo adds one
                            // for this online call (0 → 1), which is under the cap, so the lookup
                            // in the text box runs at once unless the device went offline.
                            ValidateAndComputeLocInfo();
                        }
                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            // Ad failed to display.
                        }
                    };
                    mrewardedAd.show(MainActivity.this, adCallback);
                }
                else {
                    Log.d(LOG_TAG, "The rewarded ad wasn't loaded yet.");
                }
            }
        });

        lineaddr = findViewById(R.id.lineaddr);
        lineaddr.setVisibility(View.VISIBLE);

        // INVISIBLE keeps the map's layout space while it waits for an allowed lookup.
        getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.INVISIBLE);

        // (0,0) stays as the marker position until a response parses.
        latitudelongitude = new LatLng(0,0);

        //bringing the access/request counters and access time to what they were before last device
        //shutdown or reset if required
        requestCount = mPreferences.getInt(APIREQCNT,0);
        // On first run both default to 0, so the day check below succeeds and the count starts at
        // 0.
        lastAccessTime = mPreferences.getLong(LASTACCESSTIMEMILLIS,0);

        // The day is measured from the last allowed lookup. Opening the app online within that day
        // counts as a request, because an allowed launch starts a lookup.
        if(System.currentTimeMillis()-lastAccessTime > MILLISPERDAY) {
            //lastAccessTime older than 24 hours (MILLISPERDAY) ago
            //this means that even though requestCount may have a value >3 still it can be reset
            requestCount = 0;
        }
        else if(checkNWConnection()) {
            // Example: stored count 2 and last lookup 5 hours ago, online → 3, which is not below
            // REQSPERDAY, so this launch shows the wait message; a launch after the reset branch
            // is not counted.
            requestCount++;
        }
        Log.d(LOG_TAG, "Request Count in onCreate is " + requestCount);

        // Offline: the address line and reward button are hidden, and two toasts are posted 0.5 s
        // and 2 s later, so the second follows the first.
        if(!checkNWConnection()) {
            lineaddr.setVisibility(View.INVISIBLE);
            btnRewardAd.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "You're offline",
                            Toast.LENGTH_LONG).show();
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Connect to the Internet",
                            Toast.LENGTH_LONG).show();
                }
            }, 2000);

        } else {
            if(requestCount<REQSPERDAY) {
                // Only allowed launches move the start of the window, so blocked attempts do not
                // push the wait further out.
                lastAccessTime=System.currentTimeMillis();
                //checking that the Internet is actually reachable
                new CheckNetAccess(getApplicationContext()).execute();
                getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.VISIBLE);
                // No args, so onCreateLoader gives LocationLoader an empty address; the result
                // arrives in onLoadFinished.
                getSupportLoaderManager().initLoader(0, null, this);
                SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.locmap);
                mapFragment.getView().setClickable(false);
                // onMapReady places the marker at latitudelongitude as it stands when the map is
                // ready; onLoadFinished requests the map again once data has arrived.
                mapFragment.getMapAsync(this);
                // The banner is loaded only on an allowed online launch.
                mbannerAd = findViewById(R.id.bannerad);
                AdRequest adRequest = new AdRequest.Builder().build();
                mbannerAd.loadAd(adRequest);
            }
            else {
                // The remaining time is split into h/m/s, e.g. 5,025,000 ms → 5025 s → 83 min → 1
                // h, then 5025 − 60·83 = 45 s and 83 − 60·1 = 23 min, giving "1h 23m 45s".
                long accessWaitTime = lastAccessTime+MILLISPERDAY-System.currentTimeMillis();
                long accessWaitTimeSecs=accessWaitTime/1000;
                long accessWaitTimeMins=accessWaitTimeSecs/60;
                long accessWaitTimeHrs=accessWaitTimeMins/60;
                accessWaitTimeSecs=accessWaitTimeSecs - (60*accessWaitTimeMins);
                accessWaitTimeMins=accessWaitTimeMins - (60*accessWaitTimeHrs);
                String txtNoAccess = "Exceeded free limit. \nTry again in "+ accessWaitTimeHrs + "h " + accessWaitTimeMins +"m "+
                        accessWaitTimeSecs+"s - OR - ";
                txtAddr.setText(txtNoAccess);
                txtIPInfoLink.setVisibility(View.VISIBLE);
                txtIPInfoLink.setMovementMethod(LinkMovementMethod.getInstance());
                btnRewardAd.setVisibility(View.VISIBLE);
                // GONE frees the map's space for the limit message, unlike the INVISIBLE used
                // while offline.
                getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.GONE);
            }
        }
        Log.d(LOG_TAG, "Request Count at the end of onCreate is " + requestCount);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //we want to stick in the last known values of access time and request counter if stuff happens
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putInt(APIREQCNT,requestCount);
        preferencesEditor.putLong(LASTACCESSTIMEMILLIS,lastAccessTime);
        preferencesEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Displaying the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflating the options menu defined in XML
        getMenuInflater().inflate(R.menu.options,menu);
        return super.onCreateOptionsMenu(menu);
    }

    //responding to user selecting items in the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than R.id.solravio go to the superclass.
        if(item.getItemId() != R.id.solravio) {
            return super.onOptionsItemSelected(item);
        }

        //so this is our item to open up a URI
        //start with getting the URI itself
        Uri uri = Uri.parse("https://developer-site.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity would throw if no installed app can view the URI, so it runs only when one
        // resolves.
        if(intent.resolveActivity(getPackageManager())!=null) {
            startActivity(intent);
        }
        // The item counts as handled even when no app could open it.
        return true;
    }


    /**
     * Builds a new ad, stores it in mrewardedAd and starts its load, then returns the same
     * instance, so a caller that assigns the result stores it again. Loading is asynchronous, so
     * isLoaded() can still be false right after this returns.
     */
    public RewardedAd createAndLoadRewardedAd() {
        mrewardedAd = new RewardedAd(this,getString(R.string.RewardId));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                super.onRewardedAdLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                // Ad failed to load.
                super.onRewardedAdFailedToLoad(loadAdError);
            }
        };

        AdRequest adRequest = new AdRequest.Builder().build();
        mrewardedAd.loadAd(adRequest, adLoadCallback);
        return mrewardedAd;
    }

    //click handler for the lookup button
    public void GetLocInfo(View v) {
        // Delegates, so the reward callback can run the same path without a View.
        ValidateAndComputeLocInfo();
    }

    public void ValidateAndComputeLocInfo() {
        // The box is read first; old result text is cleared and the limit widgets hidden, and the
        // blocked branch below shows them again.
        ipaddr = edtxtIPAddr.getText().toString();
        txtAddr.setText("");
        btnRewardAd.setVisibility(View.GONE);
        txtIPInfoLink.setVisibility(View.GONE);
        lineaddr.setVisibility(View.VISIBLE);

        // Same day rule as onCreate. Every online call increments, blocked ones included, so the
        // count can keep rising past REQSPERDAY until a day passes or a reward resets it.
        if(System.currentTimeMillis()-lastAccessTime > MILLISPERDAY) {
            // This reset branch does not increment, so the first call after a day passes counts as
            // 0.
            requestCount = 0;
        }
        else if(checkNWConnection()) {
            requestCount++;
        }
        Log.d(LOG_TAG, "Request Count in ValidateAndComputeLocInfo is " + requestCount);
        if(checkNWConnection()) {
            if(requestCount<REQSPERDAY) {

                lastAccessTime=System.currentTimeMillis(); //only count allowed hits

                getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.VISIBLE);
                // Only a matching dotted quad is sent as args; anything else, including an empty
                // box, goes to the else branch with no args.
                if (checkIPAddrValidity(ipaddr)) {
                    Bundle args = new Bundle();
                    args.putString("loaderbundleipaddr",ipaddr);

                    //closing the keyboard access
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtxtIPAddr.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // initLoader would reuse an existing loader and ignore new args, so an
                    // existing loader 0 is restarted to pass the new address.
                    if (getSupportLoaderManager().getLoader(0) == null) {
                        getSupportLoaderManager().initLoader(0, args, MainActivity.this);
                    } else {
                        getSupportLoaderManager().restartLoader(0, args, MainActivity.this);
                    }

                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locmap);
                    mapFragment.getView().setClickable(false);
                    mapFragment.getMapAsync(this);

                } else {
                    // With null args, onCreateLoader passes an empty string as the address.
                    Toast.makeText(this, "INVALID IP. Showing your location instead", Toast.LENGTH_LONG).show();

                    if (getSupportLoaderManager().getLoader(0) == null) {
                        getSupportLoaderManager().initLoader(0, null, MainActivity.this);
                    } else {
                        getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
                    }
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locmap);
                    mapFragment.getView().setClickable(false);
                    mapFragment.getMapAsync(this);
                }
            }
            else {
                // Same hours/minutes/seconds split as in onCreate; only the separator text in the
                // message differs.
                long accessWaitTime = lastAccessTime+MILLISPERDAY-System.currentTimeMillis();
                long accessWaitTimeSecs=accessWaitTime/1000;
                long accessWaitTimeMins=accessWaitTimeSecs/60;
                long accessWaitTimeHrs=accessWaitTimeMins/60;
                accessWaitTimeSecs=accessWaitTimeSecs - (60*accessWaitTimeMins);
                accessWaitTimeMins=accessWaitTimeMins - (60*accessWaitTimeHrs);
                String txtNoAccess = "Exceeded free limit. \nTry again in "+ accessWaitTimeHrs + "h " + accessWaitTimeMins +"m "+
                        accessWaitTimeSecs+"s  OR ";

                txtAddr.setText(txtNoAccess);
                txtIPInfoLink.setVisibility(View.VISIBLE);
                txtIPInfoLink.setMovementMethod(LinkMovementMethod.getInstance());
                btnRewardAd.setVisibility(View.VISIBLE);

                getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.GONE);
                // Destroying loader 0 stops a lookup still running from delivering its result into
                // onLoadFinished while blocked.
                getSupportLoaderManager().destroyLoader(0);

            }
        } else {
            lineaddr.setVisibility(View.INVISIBLE);
            btnRewardAd.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "You're offline",
                            Toast.LENGTH_LONG).show();
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Connect to the Internet",
                            Toast.LENGTH_LONG).show();
                }
            }, 2000);

            getSupportFragmentManager().findFragmentById(R.id.locmap).getView().setVisibility(View.INVISIBLE);
            //map should always match text info
            getSupportLoaderManager().destroyLoader(0);

        }
        Log.d(LOG_TAG, "Request Count exiting ValidateAndComputeLocInfo is " + requestCount);
    }

    private boolean checkIPAddrValidity(final String ipaddr) {
        // Compiled again on each call; the result depends only on the argument.
        pattern = Pattern.compile(IPADDRESS_PATTERN);
        matcher = pattern.matcher(ipaddr);
        return matcher.matches();
    }

    private boolean checkNWConnection() {
        // An active connected network only shows that a link is up; whether the Internet answers
        // is what CheckNetAccess tests.
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
        return(networkinfo != null && networkinfo.isConnected());
    }

    @NonNull
    @Override
    public Loader<String> onCreateLoader(int i, @Nullable Bundle args) {
        // An empty string, not null, when no args came, so LocationLoader gets a non-null address
        // on that path.
        String ipaddrbundle = "";

        if(args!=null) {
            ipaddrbundle = args.getString("loaderbundleipaddr");
        }

        return new LocationLoader(getApplicationContext(),ipaddrbundle);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<String> loader, @Nullable String JSONStr) {

        String city,region,zip,country,isp;

        // Resource defaults stay for any field the response lacks.
        city = getString(R.string.noidentity);
        region = getString(R.string.noidentity);
        zip = getString(R.string.notknown);
        country =  getString(R.string.noidentity);
        isp =  getString(R.string.notknown);

        String latitude = getString(R.string.notknown);
        String longitude =  getString(R.string.notknown);

        String reserved="";


        // Results are dropped when the count is at or above REQSPERDAY, so the limit message set
        // by the caller stays on screen.
        if(requestCount<REQSPERDAY) {
            lineaddr.setVisibility(View.VISIBLE);

            if (JSONStr != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(JSONStr);

                    if (jsonResponse != null) {
                        // If there is a valid response, then...
                        if (jsonResponse.has("city")) {
                            city = jsonResponse.getString("city");
                        }
                        if (jsonResponse.has("regionName")) {
                            region = jsonResponse.getString("regionName");
                        }
                        if (jsonResponse.has("zip")) {
                            // has() is also true for an explicit JSON null, so zip is read only
                            // when it is present and not null.
                            if (!jsonResponse.isNull("zip")) {
                                zip = jsonResponse.getString("zip");
                            }
                        }
                        if (jsonResponse.has("country")) {
                            country = jsonResponse.getString("country");
                        }
                        if (jsonResponse.has("isp")) {
                            isp = jsonResponse.getString("isp");
                        }
                        if (jsonResponse.has("lat")) {
                            latitude = jsonResponse.getString("lat");
                        }
                        if (jsonResponse.has("lon")) {
                            longitude = jsonResponse.getString("lon");
                        }
                        if (jsonResponse.has("reserved")) {
                            reserved = jsonResponse.getString("reserved");
                        }

                        // Both must parse for the position to change; a throw here or earlier
                        // jumps to the catch and leaves latitudelongitude as it was, while fields
                        // read before the throw are still shown.
                        double dlat = Double.parseDouble(latitude);
                        double dlon = Double.parseDouble(longitude);

                        latitudelongitude = new LatLng(dlat, dlon);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only an exact "true" string form switches to the reserved notice, which replaces the
            // city text.
            if ("true".equals(reserved)) {
                txtAddr.setText("This IP is Reserved");
            } else {
                String txtCountryCity = "CITY: " + city +
                        "\nREGION: " + region +
                        "\nCOUNTRY: " + country;
                txtAddr.setText(txtCountryCity);
            }

            //now lets move our map around over there..
            if (gooMap == null) {
                return;
            }
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.locmap);
            mapFragment.getView().setClickable(false);
            // Requesting the map again makes onMapReady add a marker at the new latitudelongitude.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so onLoadFinished can tell that a map exists.
        gooMap = googleMap;
        UiSettings uiSettings = gooMap.getUiSettings();

        uiSettings.setMapToolbarEnabled(false);

        if(gooMap==null) return;

        // Places a marker at the current latitudelongitude, which is (0,0) if nothing has parsed
        // yet, opens its info window and moves the camera there without animation.
        if(requestCount<=REQSPERDAY) {
            Marker marker = gooMap.addMarker(new MarkerOptions().position(latitudelongitude).title("IP Origin"));
            marker.showInfoWindow();
            //moving the camera over the marker
            gooMap.moveCamera(CameraUpdateFactory.newLatLng(latitudelongitude));

        }
    }
}
