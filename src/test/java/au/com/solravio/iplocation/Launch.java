package au.com.solravio.iplocation;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start: opens MainActivity in Robolectric, then looks up each address of the property
 * "addresses", printing what the screen shows. start.sh runs it; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private int toastsShown;

    @Test
    public void run() throws Exception {
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // the app's logs, not its screen
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "== Opened the app");
        for (String address : System.getProperty("addresses", "").trim().split("\\s+")) {
            if (address.isEmpty()) {
                continue;
            }
            MainActivityTest.type(activity, address);
            activity.findViewById(R.id.btnLookup).performClick();
            show(activity, "== Looked up " + address);
        }
    }

    /** Waits for the address text and for toasts due within 3 s, then prints the screen. */
    private void show(MainActivity activity, String heading) throws InterruptedException {
        System.out.println(heading);
        TextView txtaddr = activity.findViewById(R.id.txtaddr);
        for (int i = 0; i < 60 || (i < 1000 && txtaddr.getText().length() == 0); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.println("Address: " + txtaddr.getText().toString().replace("\n", " | "));
        printIfShown(activity.findViewById(R.id.txtIPInfo), "Link: ");
        printIfShown(activity.findViewById(R.id.btnReward), "Button: ");
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.locmap).getView();
        System.out.println(map.getVisibility() == View.VISIBLE
                ? "Map: " + MainActivityTest.mapText(activity).replace("\n", " | ") : "Map: (hidden)");
    }

    private static void printIfShown(TextView view, String label) {
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(label + view.getText());
        }
    }
}
