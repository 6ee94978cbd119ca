/*
 * Drives MainActivity under Robolectric against a local HttpServer that answers every request the
 * app makes: a path found in answers gets 200 with its JSON, /generate_204 gets probeStatus, and
 * any other path gets 500 with the body "failed". Each test opens the activity, waits in
 * addressText until txtaddr is no longer empty, then checks the address text, the map fragment's
 * text listing, toasts, view visibility and the lookup count in the "MainActivity" preferences.
 * requests records every path asked for, so a test can prove which lookups were made. Launch
 * reuses type and mapText, so those two stay package-visible.
 */
package au.com.solravio.iplocation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs MainActivity as the app joins it, against a small HTTP server on this machine that the
 * JVM's proxy setting sends the app's requests to: the IP-location service and the Internet check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The answer for "/json/", the request with an empty address, which the app sends when it
     * looks up the device's own place.
     */
    private static final String OWN = "{\"city\":\"Sydney\",\"regionName\":\"New South Wales\","
            + "\"country\":\"Australia\",\"lat\":-33.8688,\"lon\":151.2093}";
    /**
     * Only city, region and country reach the screen, so lat and lon from OWN show up on the map
     * instead.
     */
    private static final String OWN_TEXT = "CITY: Sydney\nREGION: New South Wales\nCOUNTRY: Australia";

    /**
     * Created again in each startServer on port 0, so the system picks a free port for every test.
     */
    private HttpServer server;
    /** Request path to JSON answer; a path without one gets a 500. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * The server's handler thread adds to this list while the test thread reads and clears it, so
     * both collections are thread-safe types.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the handler thread. 204 is the answer the app treats
     * as working Internet.
     */
    private volatile int probeStatus = 204;

    @Before
    public void startServer() throws Exception {
        // Must be in place before any activity is built, because opening the activity already asks
        // for "/json/".
        answers.put("/json/", OWN);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = answers.get(path);
            int status = path.equals("/generate_204") ? probeStatus : body == null ? 500 : 200;
            // With probeStatus set to 200 and no entry for the probe path, the probe gets status
            // 200 with the body "failed".
            byte[] bytes = (status == 204 ? "" : body == null ? "failed" : body).getBytes(StandardCharsets.UTF_8);
            if (status == 204) {
                exchange.getResponseHeaders().set("Content-Length", "0"); // as the real check URL answers
            }
            // For HttpServer, -1 means no body at all and 0 would mean chunked, so an empty 204
            // must pass -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            // Closing the body stream is what ends the exchange and releases the connection.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Set after start, because the port is only known once the server is bound.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Stops at once. The proxy properties stay set, and the next startServer overwrites the
        // port.
        server.stop(0);
    }

    /** Idles the main looper until the address text shows a result. */
    private static String addressText(MainActivity activity) throws InterruptedException {
        TextView txtaddr = activity.findViewById(R.id.txtaddr);
        // Up to 500 rounds of 10 ms, about five seconds. The sleep leaves real time for the HTTP
        // round trip between the idles that run posted main-thread work. On timeout the loop falls
        // through and returns the empty text.
        for (int i = 0; i < 500 && txtaddr.getText().length() == 0; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs anything posted after the text changed, such as map updates, before the caller
        // reads the screen.
        shadowOf(getMainLooper()).idle();
        return txtaddr.getText().toString();
    }

    /** Types the address, presses the lookup button and waits for the result. */
    private static String lookUp(MainActivity activity, String address) throws InterruptedException {
        type(activity, address);
        activity.findViewById(R.id.btnLookup).performClick();
        return addressText(activity);
    }

    /** Taps the address field, as a user does before typing, and types the address. */
    static void type(MainActivity activity, String address) {
        EditText editip = activity.findViewById(R.id.editip);
        editip.requestFocus();
        editip.setText(address);
    }

    /**
     * The cast holds because the map fragment's view here is a TextView. Its text is "Camera on
     * <target>" followed by one "Pin: <title> at <lat>, <lon>" line per marker, with coordinates
     * to four decimals.
     */
    static String mapText(MainActivity activity) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.locmap).getView())
                .getText().toString();
    }

    @Test
    public void openingLooksUpOwnAddressAndPinsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(OWN_TEXT, addressText(activity));
        assertTrue(requests.contains("/json/"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locmap).getVisibility());
        assertTrue(mapText(activity), mapText(activity).contains("Pin: IP Origin at -33.8688, 151.2093"));
    }

    @Test
    public void typedAddressShowsItsPlaceAndPin() throws Exception {
        answers.put("/json/203.2.218.214", "{\"city\":\"Melbourne\",\"regionName\":\"Victoria\","
                + "\"zip\":\"3000\",\"country\":\"Australia\",\"lat\":-37.8159,\"lon\":144.9669}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addressText(activity);

        assertEquals("CITY: Melbourne\nREGION: Victoria\nCOUNTRY: Australia", lookUp(activity, "203.2.218.214"));
        // The camera has moved to the typed address's place, and the newest pin is listed last.
        assertTrue(mapText(activity), mapText(activity).startsWith("Camera on -37.8159, 144.9669"));
        assertTrue(mapText(activity), mapText(activity).endsWith("Pin: IP Origin at -37.8159, 144.9669"));
    }

    @Test
    public void invalidAddressLooksUpOwnInstead() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addressText(activity);
        // Cleared after the opening lookup, so the check on "/json/" proves the invalid lookup
        // itself asked for the own location.
        requests.clear();

        // 300 is outside the 0 to 255 range of an IPv4 part, so this address counts as invalid.
        assertEquals(OWN_TEXT, lookUp(activity, "300.1.1.1"));
        assertTrue(ShadowToast.showedToast("INVALID IP. Showing your location instead"));
        assertTrue(requests.contains("/json/"));
    }

    @Test
    public void reservedAddressIsSaidToBeReserved() throws Exception {
        answers.put("/json/10.0.0.1", "{\"reserved\":true}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addressText(activity);

        assertEquals("This IP is Reserved", lookUp(activity, "10.0.0.1"));
    }

    @Test
    public void brokenAnswersKeepPlaceholdersAndLastPin() throws Exception {
        answers.put("/json/1.1.1.1", "{\"city\":\"Nowhere\",\"zip\":null}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        addressText(activity);

        // No lat/lon: the fields read still show, and the pin stays where the last one was.
        assertEquals("CITY: Nowhere\nREGION: Unknown\nCOUNTRY: Unknown", lookUp(activity, "1.1.1.1"));
        // Two identical lines: the opening pin plus a new marker at the same earlier coordinates,
        // because the answer has no lat or lon.
        assertTrue(mapText(activity), mapText(activity).endsWith(
                "Pin: IP Origin at -33.8688, 151.2093\nPin: IP Origin at -33.8688, 151.2093"));
        // The service fails: placeholders only.
        assertEquals("CITY: Unknown\nREGION: Unknown\nCOUNTRY: Unknown", lookUp(activity, "2.2.2.2"));
    }

    @Test
    public void limitBlocksFourthLookupAndSurvivesRestart() throws Exception {
        // The controller is kept so this activity can be torn down before the second one is built.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        addressText(activity);
        assertEquals(OWN_TEXT, lookUp(activity, ""));
        assertEquals(OWN_TEXT, lookUp(activity, ""));

        // The opening lookup and two typed lookups pass; the fourth is refused. The wait reads
        // just under 24 hours because the access time was stored moments ago.
        assertTrue(lookUp(activity, "").startsWith("Exceeded free limit. \nTry again in 23h 59m"));
        TextView link = activity.findViewById(R.id.txtIPInfo);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertTrue(link.getUrls().length == 1 && link.getMovementMethod() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnReward).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.locmap).getVisibility());

        // The second activity gets a fresh instance but reads the same preferences, so the count
        // and its time carry over.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(addressText(activity).startsWith("Exceeded free limit. \nTry again in 23h 59m"));
        assertEquals(View.GONE, activity.findViewById(R.id.locmap).getVisibility());
    }

    @Test
    public void countStartsAgainAfterADay() throws Exception {
        // A count of 9 would block, but the stored time is one day plus 1 ms, plus a minute of
        // margin, in the past. The test expects the count to start again, so all three lookups
        // succeed.
        activityPreferences().edit().putInt("API_REQUEST_COUNT", 9)
                .putLong("API_ACCESS_TIME", System.currentTimeMillis() - 86400001L - 60000).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OWN_TEXT, addressText(activity));
        assertEquals(OWN_TEXT, lookUp(activity, ""));
        assertEquals(OWN_TEXT, lookUp(activity, ""));
    }

    private static SharedPreferences activityPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static MainActivity blockedActivity() throws InterruptedException {
        // Seeded with the current time so that even the opening lookup of the new activity is
        // refused.
        activityPreferences().edit().putInt("API_REQUEST_COUNT", 2)
                .putLong("API_ACCESS_TIME", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(addressText(activity).startsWith("Exceeded free limit."));
        return activity;
    }

    @Test
    public void rewardResetsCountAndLooksUp() throws Exception {
        // A non-null reward makes the ad load. It is a static field, so the finally block clears
        // it and later tests get no ad again.
        RewardedAd.setTestReward(new RewardItem() {});
        try {
            MainActivity activity = blockedActivity();
            type(activity, "203.2.218.214");
            // Registered only now, after the blocked opening, so the single request it answers is
            // the one the reward starts.
            answers.put("/json/203.2.218.214", "{\"city\":\"Melbourne\"}");

            activity.findViewById(R.id.btnReward).performClick();
            assertEquals("CITY: Melbourne\nREGION: Unknown\nCOUNTRY: Unknown", addressText(activity));
            assertEquals(View.GONE, activity.findViewById(R.id.btnReward).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.locmap).getVisibility());
        } finally {
            RewardedAd.setTestReward(null);
        }
    }

    @Test
    public void rewardButtonWithoutAdChangesNothing() throws Exception {
        // No test reward is set here, so the ad fails to load and the button has nothing to show.
        MainActivity activity = blockedActivity();
        TextView txtaddr = activity.findViewById(R.id.txtaddr);
        String blocked = txtaddr.getText().toString();

        activity.findViewById(R.id.btnReward).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(blocked, txtaddr.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnReward).getVisibility());
    }

    @Test
    public void offlineSaysSoAndHidesResultAndCountsNothing() {
        activityPreferences().edit().putInt("API_REQUEST_COUNT", 1)
                .putLong("API_ACCESS_TIME", System.currentTimeMillis()).commit();
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the activity is made to see itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnLookup).performClick();
        // Three seconds of looper time lets delayed toasts fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(ShadowToast.showedToast("You're offline"));
        assertEquals("Connect to the Internet", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lineaddr).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.locmap).getVisibility());
        // Read after pause, so anything the activity saves on pause is included; the offline
        // attempt must leave the count at 1.
        controller.pause();
        assertEquals(1, activityPreferences().getInt("API_REQUEST_COUNT", -1));
    }

    @Test
    public void internetProbeWarnsUnlessCheckAnswers204() throws Exception {
        // The probe then answers 200 with "failed" instead of an empty 204, and the test expects
        // the warning toast.
        probeStatus = 200;
        addressText(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("There is a problem with your Internet access", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        probeStatus = 204;
        requests.clear();
        addressText(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Waits up to about half a second for the probe request to reach the server, then 200 ms
        // more and an idle, so any toast it would cause is posted before the count of zero is
        // checked.
        for (int i = 0; i < 50 && !requests.contains("/generate_204"); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(requests.contains("/generate_204"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void menuOpensDeveloperSite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer-site.example"));
        // Without a matching resolver the started intent would have no activity to handle it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser());

        // An empty RoboMenu into which the activity's own menu is inflated.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.solravio)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://developer-site.example", started.getDataString());
    }

    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser.example";
        info.activityInfo.name = "Browser";
        return info;
    }
}
