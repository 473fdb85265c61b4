/*
 * Starts the local game server, then launches whichever activity the manifest's launcher Intent
 * names. It runs the splash's timed work and prints the visible view tree and how many requests
 * the server received. print is also used by StartOlderApp, and walks the views depth first.
 */
package jp.co.obraria.appli.android.ooq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;

/**
 * The start command (README): starts the stand-in game server on 127.0.0.1, launches the app's
 * launcher intent through the manifest under Robolectric, and prints what the splash shows.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.ensureStarted();
        // The port is printed so the reader can match the app's requests to this server.
        System.out.println("stand-in game server on 127.0.0.1:" + server.getPort());
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app runs as if the user had allowed storage access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launcher.getComponent().flattenToShortString());
        // The launcher Intent's class is loaded by name and started with that Intent, so the run
        // follows the manifest rather than a fixed class.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // let the id request and the logo's fade-out run
        for (int i = 0; i < 100; i++) {
            // 100 rounds of 100 ms advance the main looper's clock by 10 s in all, while each 20
            // ms sleep gives background threads real time to answer.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Runs whatever the last round left due.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the splash shows:");
        print(splash.getWindow().getDecorView(), "  ");
        System.out.println("requests the stand-in received: " + server.received().size());
    }

    static void print(View view, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id get an empty name; otherwise the id's resource entry name is used,
        // so a button declared as @+id/start prints as start.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Only named views and TextViews are printed. Unnamed containers are passed over, but
        // their children still print one level deeper.
        if (!name.isEmpty() || view instanceof TextView) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            String label = view.getContentDescription() == null ? "" : " [" + view.getContentDescription() + "]";
            // Each line gives the class, the id name, the content description in brackets, quoted
            // text and "(tappable)" for clickable views.
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + label + text
                    + (view.isClickable() ? " (tappable)" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children print in order with two more spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
