package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import app.navigation.FormController;
import server.ApiServer;

/** The launcher against the API server stand-in: the blocking screen, then the launch screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final Path DATA = Paths.get("stubs/server/data").toAbsolutePath();
    /** One port for the whole run: ApiClient keeps the base URL it read first. */
    private static final int PORT = freePort();

    private static int freePort() {
        try (ApiServer probe = new ApiServer(0, DATA)) {
            return probe.port();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainActivity start(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", "http://127.0.0.1:" + port).commit();
        return Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    /** Idles the main looper until the top screen is the named one (the downloads run on a worker). */
    private static FormController waitForScreen(MainActivity activity, String name) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            FormController top = activity.rootNavigator.screenStack.peek();
            if (top.screen != null && name.equals(top.screen.name)) {
                return top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + name + ", top is " + activity.rootNavigator.screenStack.peek().screen.name);
    }

    @Test
    public void launcherShowsTheLaunchScreenFromTheServer() throws Exception {
        try (ApiServer server = new ApiServer(PORT, DATA)) {
            FormController launch = waitForScreen(start(PORT), "launch");
            View title = launch.fieldViews.get("welcomeTitle");
            assertEquals("Welcome to your health plan", ((TextView) title).getText().toString());
            assertTrue(launch.fieldViews.containsKey("getStarted"));
        }
    }

    @Test
    public void retryReachesTheLaunchScreenOnceTheServerIsUp() throws Exception {
        MainActivity activity = start(PORT);
        FormController blocking = waitForScreen(activity, "blocking");
        View retry = blocking.fieldViews.get("retryButton");
        for (int i = 0; i < 100 && retry.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, retry.getVisibility());

        try (ApiServer server = new ApiServer(PORT, DATA)) {
            retry.performClick();
            waitForScreen(activity, "launch");
        }
    }
}
