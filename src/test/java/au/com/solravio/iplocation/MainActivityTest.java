package au.com.solravio.iplocation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    private static final String OWN = "{\"city\":\"Sydney\",\"regionName\":\"New South Wales\","
            + "\"country\":\"Australia\",\"lat\":-33.8688,\"lon\":151.2093}";
    private static final String OWN_TEXT = "CITY: Sydney\nREGION: New South Wales\nCOUNTRY: Australia";

    private HttpServer server;
    /** Request path to JSON answer; a path without one gets a 500. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int probeStatus = 204;

    @Before
    public void startServer() throws Exception {
        answers.put("/json/", OWN);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = answers.get(path);
            int status = path.equals("/generate_204") ? probeStatus : body == null ? 500 : 200;
            byte[] bytes = (status == 204 ? "" : body == null ? "failed" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Idles the main looper until the address text shows a result. */
    private static String addressText(MainActivity activity) throws InterruptedException {
        TextView txtaddr = activity.findViewById(R.id.txtaddr);
        for (int i = 0; i < 500 && txtaddr.getText().length() == 0; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        return txtaddr.getText().toString();
    }

    private static String mapText(MainActivity activity) {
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
}
