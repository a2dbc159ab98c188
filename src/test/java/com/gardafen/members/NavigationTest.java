/*
 * Robolectric tests of the app's screen navigation, each starting an AppDriver against a local
 * test server and driving the activity's root ScreenNavigator through taps, key events, touch
 * swipes and delivered intents. Screens are checked through the navigator's screenStack, which the
 * stack helper flattens to screen names, and through the modal the root navigator holds while one
 * is open; that modal's controller has its own inner navigator with its own stack. Most
 * transitions finish after the triggering call returns, so the tests wait with waitUntil or
 * waitForScreen before asserting. Preferences kept by SdkCore outlive a single test's app, so
 * tests that depend on a tip or launch flag set it before acting.
 */
package com.gardafen.members;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.MenuButtonView;
import com.gardafen.members.sdk.views.TDImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.ui.ColorUtils;
import app.ui.SideMenu;

/** Home → Navigation and dialogs: pushes and the bar, back, start over, modals, the web page modal, the side menu, deep links, server files. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Names come out in screenStack's iteration order, which the assertions expect to start at the
     * bottom, e.g. launch, home, navigation_home after Navigation and dialogs is opened.
     */
    private static List<String> stack(ScreenNavigator navigator) {
        List<String> names = new ArrayList<>();
        for (FormController screen : navigator.screenStack) {
            names.add(screen.screen.name);
        }
        return names;
    }

    /**
     * Fails unless the latest alert dialog exists, is showing and carries exactly this title, then
     * returns it so the caller can tap one of its buttons.
     */
    private static AlertDialog alert(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** The device's back key. */
    private static void pressBack(AppDriver app) {
        // A down event followed by an up event makes one full press; the activity handles back
        // through its key dispatch, as it would for the hardware key.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Home → Navigation and dialogs, then its button to the named screen. */
    private static void openNext(AppDriver app, String button, String screen) throws InterruptedException {
        app.open("navigation", "navigation_home");
        app.tap(button);
        app.waitForScreen(screen);
    }

    /** Home → Navigation and dialogs, then its button that opens a modal screen. */
    private static FormController openModal(AppDriver app, String button) throws InterruptedException {
        app.open("navigation", "navigation_home");
        app.tap(button);
        // Waits for hasModal before reading modalScreen, so the returned controller is the modal
        // just opened.
        AppDriver.waitUntil("the modal", app.activity.rootNavigator::hasModal);
        return app.activity.rootNavigator.modalScreen;
    }

    /** The title bar is painted in the buttons' colour: a bar's button shows beside it, on the nav background. */
    private static void assertBesideTheTitleBar(ScreenNavigator navigator, View button) {
        // Both rectangles are filled in global coordinates, and the method requires the button to
        // be seen and both views to have a visible area before comparing.
        Rect at = new Rect();
        Rect bar = new Rect();
        assertTrue(AppDriver.seen(button) && button.getGlobalVisibleRect(at) && navigator.getTitleBar().getGlobalVisibleRect(bar));
        // Rect.intersects uses strict comparisons, so a button that only shares an edge with the
        // bar still passes; any real overlap fails.
        assertFalse(Rect.intersects(at, bar));
    }

    @Test
    public void screenActionPushesTheNextScreenAndTheBarShowsItsFlowProgress() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "next", "navigation_step");
            ScreenNavigator navigator = app.activity.rootNavigator;
            // The push adds one screen on top of the three below it.
            assertEquals(List.of("launch", "home", "navigation_home", "navigation_step"), stack(navigator));
            View bar = navigator.getHeaderBar();
            // The header bar announces flow progress as a percentage, 50 for navigation_step.
            assertEquals("Flow Progress: 50 percent", bar.getContentDescription().toString());
            // The title is set after the push, so the test polls for it.
            AppDriver.waitUntil("the title", () -> "Step".equals(navigator.titleText.getText().toString()));
            // A zero translation keeps the back button in place, while the close button is shifted
            // right by a positive translation.
            assertEquals(0f, navigator.getBackButton().getTranslationX(), 0f);
            assertTrue(navigator.getCloseButton().getTranslationX() > 0);
            assertBesideTheTitleBar(navigator, navigator.getBackButton());
        }
    }

    @Test
    public void backButtonShowsTheTipOnceThenPops() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "next", "navigation_step");
            ScreenNavigator navigator = app.activity.rootNavigator;
            // The app's preferences live as long as its process (here: the test run); this user has not seen the tip.
            SdkCore.setBooleanPref("pref_alert_view", false);

            AppDriver.tap(navigator.getBackButton());
            // The first back tap shows the tip instead of popping: navigation_step is still on
            // top.
            AlertDialog tip = alert("Hold down the back button to start over");
            assertEquals("navigation_step", app.top().screen.name);
            // Confirming the tip completes the pop.
            AppDriver.tap(tip.getButton(AlertDialog.BUTTON_POSITIVE));
            app.waitForScreen("navigation_home");

            app.tap("next");
            app.waitForScreen("navigation_step");
            AppDriver.tap(navigator.getBackButton());
            app.waitForScreen("navigation_home");
            // The second back tap pops without asking again; the latest alert is still the
            // dismissed tip, which is no longer showing.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    @Test
    public void longPressOnBackAsksThenStartsOver() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "next", "navigation_step");
            // A second push makes the stack deep enough that starting over drops several screens.
            app.tap("deeper");
            app.waitForScreen("navigation_end");

            AppDriver.longPress(app.activity.rootNavigator.getBackButton());
            AppDriver.idle();
            // A long press on back asks first; only the positive answer starts over.
            AppDriver.tap(alert("Start over?").getButton(AlertDialog.BUTTON_POSITIVE));
            app.waitForScreen("launch");
            // Starting over leaves the launch screen alone on the stack.
            assertEquals(List.of("launch"), stack(app.activity.rootNavigator));
        }
    }

    @Test
    public void deviceBackKeyPopsOneScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            pressBack(app);
            app.waitForScreen("home");
            // The device back key pops exactly one screen, from navigation_home down to home.
            assertEquals(List.of("launch", "home"), stack(app.activity.rootNavigator));
            AppDriver.waitUntil("the title", () -> "Home".equals(app.activity.rootNavigator.titleText.getText().toString()));
        }
    }

    @Test
    public void modalScreenSlidesUpPushesInsideAndClosesByItsCloseButton() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController modal = openModal(app, "openModal");
            ScreenNavigator root = app.activity.rootNavigator;
            assertEquals("navigation_modal", modal.screen.name);
            // Opening a modal pushes nothing on the root stack; navigation_home stays on top under
            // it.
            assertEquals("navigation_home", app.top().screen.name);
            // The page under the modal takes no focus.
            assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, root.getPageLayout().getDescendantFocusability());

            // modalNext pushes inside the modal's own navigator, leaving the root stack untouched.
            AppDriver.tap(modal.fieldViews.get("modalNext"));
            ScreenNavigator inner = modal.navigator;
            AppDriver.waitUntil("the modal's second screen", () -> inner.getStackDepth() == 2);
            assertEquals(List.of("navigation_modal", "navigation_modal_step"), stack(inner));

            // The back key pops inside the modal; the modal's close button closes it.
            pressBack(app);
            // While a modal is open, the back key pops its inner stack, not the root's.
            AppDriver.waitUntil("the modal's first screen", () -> inner.getStackDepth() == 1);
            AppDriver.tap(inner.getCloseButton());
            AppDriver.waitUntil("the modal closed", () -> !root.hasModal());
            // Closing clears modalScreen and restores the page's focusability from
            // FOCUS_BLOCK_DESCENDANTS to FOCUS_BEFORE_DESCENDANTS.
            assertNull(root.modalScreen);
            assertEquals("navigation_home", app.top().screen.name);
            assertEquals(ViewGroup.FOCUS_BEFORE_DESCENDANTS, root.getPageLayout().getDescendantFocusability());
        }
    }

    @Test
    public void theLogoAndSecondBarTypeShowTheLogoTheAltCloseAWhiteBarAndThePagesColourAndPicture() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController brand = openModal(app, "openBrand");
            ScreenNavigator root = app.activity.rootNavigator;
            ScreenNavigator inner = brand.navigator;
            // The logo stands in the bar in place of the title.
            assertEquals(View.VISIBLE, inner.getRootView().findViewById(R.id.menu_icon).getVisibility());
            // An alpha of 0 hides the title text so only the logo shows.
            assertEquals(0f, inner.getTitleBar().getAlpha(), 0f);
            // The second close button in the screen's bar colour, the regular one out; it closes the modal.
            TDImageButton closeAlt = inner.getRootView().findViewById(R.id.close_button_alt);
            // The alternate close button sits in place at translation 0 while the regular one is
            // shifted right.
            assertEquals(0f, closeAlt.getTranslationX(), 0f);
            assertTrue(inner.getCloseButton().getTranslationX() > 0);
            assertEquals("Close Button. Double tap to dismiss current screen.", closeAlt.getContentDescription().toString());
            int green = ColorUtils.resolveNamedColor(app.activity, "green");
            // The alternate button is tinted with the resolved named colour green in SRC_ATOP
            // mode, which keeps the icon's shape and replaces its colour; the filters are compared
            // by value.
            assertEquals(new PorterDuffColorFilter(green, PorterDuff.Mode.SRC_ATOP), closeAlt.getColorFilter());
            // A logo bar is white; the page keeps its own colour and picture.
            assertEquals(Color.WHITE, ((ColorDrawable) inner.getHeaderBar().getBackground()).getColor());
            int lightGray = ColorUtils.resolveNamedColor(app.activity, "lightGray");
            assertEquals(lightGray, ((ColorDrawable) brand.getPageView().getBackground()).getColor());
            // getCreatedFromResId tells which drawable resource the background picture was loaded
            // from.
            assertEquals(R.drawable.test_image, shadowOf(brand.backgroundView.getBackground()).getCreatedFromResId());

            AppDriver.tap(closeAlt);
            AppDriver.waitUntil("the modal closed", () -> !root.hasModal());
        }
    }

    @Test
    public void inAModalAFlowStartClosesItAndCloseModalFirstPushesOnTheScreensBelow() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            ScreenNavigator root = app.activity.rootNavigator;
            app.tap("openModal");
            AppDriver.waitUntil("the modal", root::hasModal);
            // A screen of progress 0 only closes the open modal.
            AppDriver.tap(root.modalScreen.fieldViews.get("modalDone"));
            AppDriver.waitUntil("the modal closed", () -> !root.hasModal());
            assertEquals("navigation_home", app.top().screen.name);

            app.tap("openModal");
            AppDriver.waitUntil("the modal", root::hasModal);
            // modalToEnd closes the modal and pushes navigation_end on the root stack, directly
            // above navigation_home.
            AppDriver.tap(root.modalScreen.fieldViews.get("modalToEnd"));
            app.waitForScreen("navigation_end");
            assertFalse(root.hasModal());
            assertEquals(List.of("launch", "home", "navigation_home", "navigation_end"), stack(root));
        }
    }

    @Test
    public void aLargerFontScaleLaysTheBarOutAgain() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "next", "navigation_step");
            View bar = app.activity.rootNavigator.getHeaderBar();
            // The bar's height before the font scale changes, used as the base for the comparison.
            int height = bar.getLayoutParams().height;
            RuntimeEnvironment.setFontScale(2f);
            // The test hands the new configuration to the activity itself, which makes the bar lay
            // itself out again.
            app.activity.onConfigurationChanged(app.activity.getResources().getConfiguration());
            // With a font scale of 2 the bar's height doubles, allowing 1 pixel for rounding.
            assertEquals(2 * height, bar.getLayoutParams().height, 1);
            assertEquals(0f, app.activity.rootNavigator.getBackButton().getTranslationX(), 0f);
        }
    }

    @Test
    public void aFileTheServerSendsIsSavedToDownloadsAndOpened() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            app.tap("download");
            // peekNextStartedActivity leaves the intent in place, so the following
            // getNextStartedActivity can still take it.
            AppDriver.waitUntil("the file opened", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
            Intent view = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // The file is stored under the name example.pdf in the download directory, whatever
            // its name on the server, and must match the server's bytes exactly.
            File saved = new File(FieldUtils.getDownloadDirectory(app.activity), "example.pdf");
            assertArrayEquals(Files.readAllBytes(app.server.data("navigation/plan_summary.pdf")), Files.readAllBytes(saved.toPath()));
            // Saving and opening the file pushes no screen.
            assertEquals("navigation_home", app.top().screen.name);
        }
    }

    @Test
    public void aLinkInATextOpensItsPageInTheWebModalAndBackClosesIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            TextView terms = (TextView) app.field("terms");
            // The link as the label lays it out (its getText gives the plain words).
            Spanned shown = (Spanned) terms.getLayout().getText();
            // Calls the first clickable span's onClick directly, as a tap on the link would.
            shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(terms);
            ScreenNavigator root = app.activity.rootNavigator;
            assertTrue(root.hasModal());
            WebView page = root.getRootView().findViewById(R.id.web_view);
            // The page's address is built on the test server's base URL.
            assertEquals(app.server.url() + "/navigation/terms.html", shadowOf(page).getLastLoadedUrl());

            // The back key closes the web page modal.
            pressBack(app);
            AppDriver.waitUntil("the page closed", () -> !root.hasModal());
            assertEquals("navigation_home", app.top().screen.name);
        }
    }

    /**
     * Sends a down, a move and an up at a fixed y of 200, 200 ms apart, then idles so the
     * navigator acts on the finished gesture.
     */
    private static void swipe(View edge, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, 200, 0));
        edge.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, 200, 0));
        AppDriver.idle();
    }

    @Test
    public void edgeSwipeGoesBackOneScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "next", "navigation_step");
            ScreenNavigator navigator = app.activity.rootNavigator;
            // Drags from 2 pixels in from the left edge to 80 percent of the root width, far
            // enough to count as going back.
            swipe(navigator.swipeArea, 2, navigator.getRootView().getWidth() * 0.8f);
            app.waitForScreen("navigation_home");
            assertEquals(List.of("launch", "home", "navigation_home"), stack(navigator));
        }
    }

    @Test
    public void sideMenuOpensByItsButtonAndItsRowOpensAScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "openHub", "navigation_hub");
            SideMenu drawer = app.activity.drawer;
            assertBesideTheTitleBar(app.activity.rootNavigator, app.activity.rootNavigator.getRootView().findViewById(R.id.menu_button));
            AppDriver.tap(app.activity.rootNavigator.getRootView().findViewById(R.id.menu_button));
            AppDriver.waitUntil("the menu open", drawer::isMenuOpened);
            // The overlay behind the open menu is fully opaque, within 0.01.
            assertEquals(1f, app.activity.screenController.getMenuOverlay().getAlpha(), 0.01f);
            // The page behind the menu and its children are hidden from accessibility services
            // while the menu is open.
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, app.activity.mainContent.getImportantForAccessibility());

            ViewGroup rows = drawer.messageContainer.findViewById(R.id.menu_buttons);
            MenuButtonView lastStep = (MenuButtonView) rows.getChildAt(0);
            // The first row's action targets navigation_end.
            assertEquals("navigation_end", lastStep.getField().action.value);
            // the open menu's first row lies inside the window
            int[] at = new int[2];
            lastStep.getLocationInWindow(at);
            // The row's left edge is at or right of 0 and its right edge within the window's
            // width.
            assertTrue(at[0] >= 0 && at[0] + lastStep.getWidth() <= app.activity.getWindow().getDecorView().getWidth());
            AppDriver.tap(lastStep);
            app.waitForScreen("navigation_end");
            assertFalse(drawer.isMenuOpened());
            // Choosing a row closes the menu and removes its overlay from the layout.
            assertEquals(View.GONE, app.activity.screenController.getMenuOverlay().getVisibility());
            // The row of the screen shown carries the accent bar.
            assertEquals(View.VISIBLE, lastStep.getChildAt(0).getVisibility());
            // Only the current screen's row shows its accent bar; the second row's stays
            // invisible, keeping its space.
            assertEquals(View.INVISIBLE, ((ViewGroup) rows.getChildAt(1)).getChildAt(0).getVisibility());
        }
    }

    @Test
    public void draggingTheHomeScreensEdgeOpensTheSideMenu() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "openHub", "navigation_hub");
            // On the hub screen a drag from the edge to x 300 opens the side menu instead of going
            // back, so the hub stays on top.
            swipe(app.activity.rootNavigator.swipeArea, 2, 300);
            AppDriver.waitUntil("the menu open", app.activity.drawer::isMenuOpened);
            assertEquals("navigation_hub", app.top().screen.name);
        }
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String heldLink() {
        // The deep link parameters the app holds for later; null when none is held.
        return SdkCore.getStringPref("pref_deep_link_params", null);
    }

    @Test
    public void deepLinkOnTheLaunchScreenOpensItsScreenFromTheServer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // On the launch screen, the link's screen is requested at once with its query
            // parameter in the body, nothing is held, and the screen lands directly above launch.
            app.deliver(link("gardafenmembers://app/screens/navigation_link?campaign=spring"));
            app.waitForScreen("navigation_link");
            assertEquals("spring", new JSONObject(app.server.last("screens/navigation_link").text()).getString("campaign"));
            assertNull(heldLink());
            assertEquals(List.of("launch", "navigation_link"), stack(app.activity.rootNavigator));
        }
    }

    @Test
    public void deepLinkWaitsForTheLaunchScreenItNames() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.tap("getStarted");
            app.waitForScreen("home");
            // The link names launch as the screen it should wait for; with home on top, the app
            // holds its parameters in preferences and does not request the screen.
            app.deliver(link("gardafenmembers://app/screens/navigation_link?mobile_launch_screen_name=launch"));
            AppDriver.idle();
            assertEquals("home", app.top().screen.name);
            assertEquals("launch", new JSONObject(heldLink()).getString("mobile_launch_screen_name"));
            assertNull(app.server.last("screens/navigation_link"));
        }
    }

    @Test
    public void aNewVersionOfTheScreenFromTheServerReplacesItOnTheStack() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "notes", "navigation_notes");
            FormController notes = app.top();
            app.type("note", "Call the pharmacy");
            app.tap("saveNote");
            // The server answers the save with a new version of the notes screen, listing the
            // note.
            AppDriver.waitUntil("the note listed", () -> "Notes: Call the pharmacy".equals(((TextView) app.field("notesList")).getText().toString()));
            // The same screen on the stack shows the server's new version; nothing was pushed.
            assertSame(notes, app.top());
            // The updated screen carries the server's new hashCode of 1 while remaining the same
            // controller object.
            assertEquals("1", notes.screen.hashCode);
            assertEquals(List.of("launch", "home", "navigation_home", "navigation_notes"), stack(app.activity.rootNavigator));
        }
    }

    @Test
    public void anAnswerWithTheScreenUnchangedLeavesItAsItIs() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            openNext(app, "notes", "navigation_notes");
            View list = app.field("notesList");
            // No note: the server keeps nothing and answers the screen with the hash it had.
            app.tap("saveNote");
            AppDriver.waitUntil("the answer", () -> app.server.last("navigation/notes") != null);
            AppDriver.idle();
            // The same view object is still in place, so the screen was not rebuilt.
            assertSame(list, app.field("notesList"));
            assertEquals("navigation_notes", app.top().screen.name);
        }
    }

    /** Home → Navigation → Next step near me, with the location permission. */
    private static void nearbyWithThePermission(AppDriver app) throws InterruptedException {
        app.open("navigation", "navigation_home");
        // The permission is granted after the home screen opens and before the tap, so the tap
        // takes the path that waits for a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.tap("nearby");
    }

    @Test
    public void nextStepNearMeOpensWithTheLocationTheDeviceFinds() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            nearbyWithThePermission(app);
            // The device has no fix yet: the step waits for its location update.
            assertEquals("navigation_home", app.top().screen.name);
            AppDriver.locate(41.8781, -87.6298);
            // The first location update pushes the step with its longitude in geoLon.
            assertEquals(-87.6298, (double) app.waitForScreen("navigation_step").navRequest.params.get("geoLon"), 0);
        }
    }

    @Test
    public void nextStepNearMeOpensWithoutALocationFiveSecondsAfterNoFix() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            nearbyWithThePermission(app);
            // After 4800 ms the step is still waiting; 200 ms more reaches five seconds, and the
            // step opens without a location, with no geoLon.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4800));
            assertEquals("navigation_home", app.top().screen.name);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            assertNull(app.waitForScreen("navigation_step").navRequest.params.get("geoLon"));
        }
    }

    @Test
    public void nextStepNearMeWithoutThePermissionOpensAtOnce() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("navigation", "navigation_home");
            app.tap("nearby");
            // Without the permission there is no waiting for a location; the step opens at once.
            app.waitForScreen("navigation_step");
        }
    }

    @Test
    public void onAFirstLaunchTheBarIsBackOnceAModalCloses() throws Exception {
        // Marks this start as the app's first, before the app is started.
        SdkCore.setBooleanPref("pref_app_init_status", false); // a fresh install's first start
        try (AppDriver app = AppDriver.start()) {
            FormController modal = openModal(app, "openModal");
            AppDriver.tap(modal.navigator.getCloseButton());
            AppDriver.waitUntil("the modal closed", () -> !app.activity.rootNavigator.hasModal());
            // After the modal closes, both the title and the back button are seen again.
            assertTrue("the bar's title and back button", AppDriver.seen(app.activity.rootNavigator.titleText)
                    && AppDriver.seen(app.activity.rootNavigator.getBackButton()));
        }
    }
}
