package com.gardafen.members;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.navigation.FormController;
import server.ApiServer;

/**
 * Drives the app as a user does: the launcher activity against the API server stand-in, then screens
 * by name, taps on fields by name and typing into them. Close it to stop the stand-in.
 */
public final class AppDriver implements AutoCloseable {

    public static final Path DATA = Paths.get("stubs/server/data").toAbsolutePath();
    /** One port for the whole run: ApiClient keeps the base URL it read first. */
    public static final int PORT = freePort();

    public final ApiServer server;
    public final MainActivity activity;

    private AppDriver(ApiServer server, MainActivity activity) {
        this.server = server;
        this.activity = activity;
    }

    private static int freePort() {
        try (ApiServer probe = new ApiServer(0, DATA)) {
            return probe.port();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in on PORT and the launcher pointed at it, up to the launch screen. */
    public static AppDriver start() throws Exception {
        ApiServer server = new ApiServer(PORT, DATA);
        try {
            AppDriver app = new AppDriver(server, launch());
            app.waitForScreen("launch");
            return app;
        } catch (Exception | AssertionError e) {
            server.close();
            throw e;
        }
    }

    /**
     * Each test is a fresh install: the store, settings, SDK and API client (with its connections and
     * tokens) are made anew for this test's app, no update is pending, and FileProvider forgets an
     * earlier app's folders.
     */
    public static void freshInstall() {
        SdkCore.analytics = null;
        playservices.Device.signApp(RuntimeEnvironment.getApplication());
        SdkCore.isPendingUpdate = false;
        SdkCore.isRooted = false;
        org.robolectric.util.ReflectionHelpers.setStaticField(com.gardafen.members.sdk.MembersSdk.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(app.api.ApiClient.class, "instance", null);
        app.api.ApiClient.baseUrl = null;
        org.robolectric.util.ReflectionHelpers.setStaticField(com.activeandroid.ActiveAndroid.class, "database", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** The launcher activity, pointed at PORT through the pref_server preference. */
    public static MainActivity launch() {
        // An activity left from an earlier test goes first, as the process would end it: its receivers are unregistered.
        if (MainActivity.instance != null && !MainActivity.instance.isDestroyed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(MainActivity.instance);
        }
        freshInstall();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touch screen's device
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server", "http://127.0.0.1:" + PORT).commit();
        return Robolectric.buildActivity(AppMainActivity.class).setup().get();
    }

    /** Runs the main looper for a while (the requests run on workers). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles until the condition holds, for up to twenty seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static FormController top(MainActivity activity) {
        return activity.rootNavigator.screenStack.peek();
    }

    /** The top screen of the activity once it is the named one. */
    public static FormController waitForScreen(MainActivity activity, String name) throws InterruptedException {
        try {
            waitUntil("screen " + name, () -> {
                FormController top = top(activity);
                return top != null && top.screen != null && name.equals(top.screen.name);
            });
        } catch (AssertionError e) {
            FormController top = top(activity);
            throw new AssertionError("no screen " + name + ", top is " + (top == null || top.screen == null ? null : top.screen.name));
        }
        return top(activity);
    }

    public FormController waitForScreen(String name) throws InterruptedException {
        return waitForScreen(activity, name);
    }

    public FormController top() {
        return top(activity);
    }

    /** The view of the top screen's field with this name, its page scrolled to it as a user does; it must then be in sight. */
    public View field(String name) {
        View view = top().fieldViews.get(name);
        if (view == null) {
            throw new AssertionError("no field " + name + " on " + top().screen.name + ": " + top().fieldViews.keySet());
        }
        reveal(view);
        if (!seen(view)) {
            throw new AssertionError("field " + name + " on " + top().screen.name + " is not in sight");
        }
        return view;
    }

    /**
     * A user sees the view: it is shown, a non-empty part of it lies inside its window, and no window over
     * that one covers it (a dialog's dim covers the whole screen, a popup its own area).
     */
    public static boolean seen(View view) {
        Rect part = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(part)) {
            return false;
        }
        part.offset(place(view.getRootView()).left, place(view.getRootView()).top);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View over : windows.subList(windows.indexOf(view.getRootView()) + 1, windows.size())) {
            if (over.isShown() && ((flags(over) & LayoutParams.FLAG_DIM_BEHIND) != 0 || place(over).contains(part))) {
                return false;
            }
        }
        return true;
    }

    private static int flags(View window) {
        return ((LayoutParams) window.getLayoutParams()).flags;
    }

    /** The window's place on the screen, as the window manager puts it by its size, gravity and offset (Robolectric puts each at its offset). */
    private static Rect place(View window) {
        LayoutParams p = (LayoutParams) window.getLayoutParams();
        android.util.DisplayMetrics screen = window.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        android.view.Gravity.apply(p.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, screen.widthPixels, screen.heightPixels), p.x, p.y, frame);
        return frame;
    }

    /**
     * The window a touch at this point of the screen goes to, as on a device: the topmost shown one that takes
     * touches and holds the point, or takes every touch (a dialog, a focusable popup such as a dropdown list,
     * which a touch outside it closes).
     */
    private static View window(float x, float y) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window.isShown() && (flags(window) & LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && ((flags(window)
                    & (LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0 || place(window).contains((int) x, (int) y))) {
                return window;
            }
        }
        throw new AssertionError("no window at " + x + "," + y);
    }

    /** The pages (scroll views) holding the view scroll until it is in sight, as far as they scroll, as a user's swipe does. */
    public static void reveal(View view) {
        if (view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true)) {
            scrolled(view);
        }
    }

    /** Taps the field: a touch at the centre of the view itself when it takes clicks, else of the first descendant that does. */
    public void tap(String name) {
        View target = clickable(field(name));
        if (target == null) {
            throw new AssertionError("nothing to tap in field " + name);
        }
        tap(target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    /** Opens the field's dropdown with a tap and taps the option with this text in its list, as a user picks. */
    public void pick(String name, String option) {
        pick(field(name), option);
    }

    /** Opens the dropdown in the view (in sight) with a tap and taps the option with this text in the list that opens. */
    public static void pick(View dropdown, String option) {
        pickIn(openList(dropdown), option);
    }

    /** Opens the dropdown in the view (in sight) with a tap: the open list's window. */
    public static View openList(View dropdown) {
        int open = android.view.WindowManagerGlobal.getInstance().getWindowViews().size();
        tap(dropdown);
        java.util.List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        if (windows.size() == open) {
            throw new AssertionError("no list opened by " + dropdown);
        }
        return windows.get(windows.size() - 1);
    }

    /**
     * The colours of the rectangles the view draws (a fill, a bar's track), each its paint's colour or, under a colour
     * filter, the colour the filter gives it (SRC_IN keeps the paint's alpha, as a tint does).
     */
    public static List<Integer> rectColours(View view) {
        List<Integer> colours = new java.util.ArrayList<>();
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(android.graphics.RectF rect, android.graphics.Paint paint) {
                int colour = paint.getColor();
                if (paint.getColorFilter() instanceof android.graphics.PorterDuffColorFilter) {
                    android.graphics.PorterDuffColorFilter filter = (android.graphics.PorterDuffColorFilter) paint.getColorFilter();
                    colour = filter.getMode() == android.graphics.PorterDuff.Mode.SRC_IN ? filter.getColor() & 0xffffff | colour & 0xff000000 : filter.getColor();
                }
                colours.add(colour);
            }
        });
        return colours;
    }

    /** Taps the option with this text in the open list's window. */
    public static void pickIn(View list, String option) {
        android.widget.TextView item = findText(list, option);
        if (item == null) {
            throw new AssertionError("no option " + option + " in the open list");
        }
        tap(item, item.getWidth() / 2f, item.getHeight() / 2f);
        idle(); // a list takes the click once its row has shown pressed
    }

    /** Opens the named screen from the launch screen: Get started, then the home screen's button. */
    public FormController open(String homeButton, String screen) throws InterruptedException {
        tap("getStarted");
        waitForScreen("home");
        tap(homeButton);
        return waitForScreen(screen);
    }

    /** Types into the field's text input, as the keyboard would. */
    public void type(String name, String text) {
        EditText input = find(field(name), EditText.class);
        if (input == null) {
            throw new AssertionError("no text input in field " + name);
        }
        input.requestFocus();
        input.setText(text);
        idle();
    }

    private static View clickable(View view) {
        if (!seen(view)) {
            return null;
        }
        if (view.isClickable() && view.isEnabled()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view or its first descendant of the given class, among those in sight. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (!seen(view)) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.close();
    }

    /** Fires the alarm set on the context's alarm manager whose intent names the receiver, as its time came. */
    public static void fireAlarm(Context context, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** Runs the service the app asked to start last, as the system does: it is created, then gets the start command. */
    public static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && intent.getComponent() == null) {
            // a start Play services' client asks of Play services (SafetyNet's), not one of the app's own services
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no start of " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Posts a JSON body to the stand-in as another party would (a provider's side); the answer's body. */
    public String post(String path, String json) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Taps a view outside the top screen's fields (a dialog's, a room's), once scrolled to: a touch at the centre of it or its first descendant that takes clicks. */
    public static void tap(View view) {
        reveal(view);
        View target = clickable(view);
        if (target == null && seen(view)) {
            target = view; // a label: the touch goes to the view under it that takes it
        }
        if (target == null) {
            throw new AssertionError("nothing to tap in " + view);
        }
        tap(target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    /**
     * A finger put down at (x, y) in the view's own coordinates and lifted: the touch goes to the root of
     * the topmost window there that takes it (a dialog or an open dropdown list over the view's window takes
     * it, not the view), so the topmost view there takes it, as on a device.
     */
    public static void tap(View view, float x, float y) {
        touch(view, x, y, 50);
    }

    /** A long press on the view (in sight, once scrolled to): a finger held at its centre for the long-press time. */
    public static void longPress(View view) {
        reveal(view);
        if (!seen(view)) {
            throw new AssertionError("not in sight: " + view);
        }
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, android.view.ViewConfiguration.getLongPressTimeout() + 50);
    }

    /**
     * Draws the view's window until the pages holding the view stand still, as a user waits for a page in
     * motion to stop before touching it: a page's scroll animation moves only as frames are drawn, and
     * Robolectric draws none. Whether a page moved.
     */
    private static boolean settle(View view) {
        View root = view.getRootView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        String start = scrolls(view);
        for (int i = 0; i < 50; i++) {
            String before = scrolls(view);
            root.draw(canvas);
            if (before.equals(scrolls(view))) {
                break;
            }
            idle();
        }
        return !start.equals(scrolls(view));
    }

    /** The scroll positions of the view's ancestors. */
    private static String scrolls(View view) {
        StringBuilder at = new StringBuilder();
        for (android.view.ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            at.append(((View) p).getScrollX()).append(',').append(((View) p).getScrollY()).append(' ');
        }
        return at.toString();
    }

    /** Down at the point (view coordinates) through the root of the topmost window there, the main looper run for the hold, then up. */
    private static void touch(View view, float x, float y, long holdMillis) {
        View root = view.getRootView();
        if (settle(view)) {
            reveal(view); // the page moved on: the user scrolls back to the view
        }
        float[] at = {x, y};
        for (View v = view; v != root; v = (View) v.getParent()) {
            v.getMatrix().mapPoints(at);
            at[0] += v.getLeft() - ((View) v.getParent()).getScrollX();
            at[1] += v.getTop() - ((View) v.getParent()).getScrollY();
        }
        Rect from = place(root);
        root = window(from.left + at[0], from.top + at[1]);
        at[0] += from.left - place(root).left;
        at[1] += from.top - place(root).top;
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, at[0], at[1], 0));
        idle();
    }

    /** The text view (a label, a button) in sight under root that shows this text, or null. */
    public static android.widget.TextView findText(View root, String text) {
        if (!seen(root)) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device gets a GPS fix at this place (as moving there gives it): its last location, told to its listeners. */
    public static void locate(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /** Hands the running launcher an intent, as Android does when a link opens the app while it is up (onNewIntent). */
    public void deliver(android.content.Intent intent) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, intent));
        idle();
    }

    /**
     * Scrolls the view to y and tells its tree's scroll listeners, as the next drawing pass does on
     * a device (Robolectric draws no frames).
     */
    public static void scroll(View view, int y) throws ReflectiveOperationException {
        view.scrollTo(0, y);
        scrolled(view);
    }

    /** Lays out the view's window as the next frame does, running nothing else (Robolectric lays out only when the looper runs). */
    public static void frame(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private static void scrolled(View view) {
        try {
            java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            dispatch.setAccessible(true);
            dispatch.invoke(view.getViewTreeObserver());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }
}
