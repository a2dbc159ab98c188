package com.gardafen.members.sdk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.screens.BlockingViewController;
import app.screens.MenuScreen;
import app.ui.ActivityResultListener;
import app.ui.DeepLinkHelper;
import app.ui.PermissionCallback;
import app.ui.NewRelicInitializer;
import app.ui.SideMenu;
import analytics.ScreenEvent;
import biometric.BiometricAuthenticator;
import biometric.BiometricService;
import safetynet.RootCheck;
import com.activeandroid.ActiveAndroid;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ActionJsonUtils;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.LocationPermissions;
import com.gardafen.members.sdk.views.ClickActionListener;

/**
 * The SDK's main activity: starts the SDK, shows the blocking screen while settings and screens
 * download, then the launch screen in the root navigator; hosts alerts, permission requests and
 * the session timers.
 */
public class MainActivity extends BaseActivity implements DeepLinkHelper.DeepLinkController {

    public static MainActivity instance;
    public static MainActivity currentActivity;
    public static Context appContext;
    public static boolean isInForeground;
    public static boolean menuEnabled = true;
    public static boolean biometricsAvailable;
    /** While set, the session alarms start no service. */
    public static boolean alarmsDisabled;

    /** Runs after the side menu has closed. */
    public interface Callback {
        void run();
    }

    /** Told when an alert is dismissed without one of its buttons. */
    public interface DismissListener {
        void onDismiss();
    }

    public ScreenNavigator rootNavigator;
    public SideMenu drawer;
    /** The main content under the side menu, as the side menu drives it. */
    public ContentController screenController;
    /** The loading indicator over the screens (see setLoading). */
    public ContentLoadingProgressBar loadingView;
    public final AppState state = new AppState();
    public ViewGroup mainContent;
    public View contentView;
    public View toolbar;
    public TextView titleView;
    public Bitmap backgroundBitmap;
    public BiometricService biometricManager;
    public LocationPermissions locationPermissions;
    public AuthOverlayController authOverlay;
    public Runnable pendingAction;
    public boolean inputLocked;
    public boolean isAuthenticating;
    public boolean isAwaitingResult;
    public boolean isRequestingPermissions;
    public boolean isPermissionDialogVisible;
    public boolean linksMenuOpen;
    public boolean rootWarningPending;
    public boolean isTopAppBarShown;
    public boolean hasActiveField;
    public boolean isEditing;
    public boolean isFieldFocused;
    public boolean mIsPickerActive;
    /** Set while a service request screen (permissions, Bluetooth, location settings) is up. */
    public boolean isRequestingServices;
    /** Set while the card scanner runs for a billing form. */
    public boolean scanFlowActive;
    /** The search of consult locations offers the device's location; off with the app's location features. */
    public boolean locationSearchEnabled = !FieldUtils.isLocationDisabled();
    public String currentAlertTitle;

    private AlertDialog alert;
    private Dialog dialog;
    private boolean busy;
    private boolean closing;
    private PermissionCallback permissionCallback;
    private ActivityResultListener activityResultListener;
    private String launchScreenName;
    /** The device integrity check started with the activity (its warning, if any, goes on through proceed). */
    private RootCheck rootCheck;

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The session has run out. While an activity is up, LogoutTimerAlarmService leaves
            // the logout to it, on the same terms as its own background logout; then back to the
            // launch screen.
            User session = SdkCore.currentSession;
            if (session == null || session.hasBiometricsEnabled()) {
                return;
            }
            User.logOutBackgroundTasks();
            FormController top = rootNavigator.getTopScreen();
            if (top != null && top.screen != null && !launchScreenName.equals(top.screen.name)) {
                rootNavigator.popScreen(true, false, launchScreenName);
            }
        }
    };

    private final BroadcastReceiver warningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast(SdkCore.sdkHelper.getLocalizedString("Your session is about to expire"));
        }
    };

    private final BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FormController top = rootNavigator != null ? rootNavigator.getTopScreen() : null;
            if (top != null && videoScreen == null) {
                top.reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        currentActivity = this;
        appContext = getApplicationContext();

        MembersSdk.getInstance(this);
        try {
            ScreenDatabase.initDatabase(this);
        } catch (UnsatisfiedLinkError e) {
            // SQLCipher's native library is not there on a JVM host (Robolectric): initDatabase
            // stopped at loadLibs, so its last step, opening the store, is taken here.
            ActiveAndroid.initialize(this);
        }
        SdkCore.sdkHelper = new SdkHelper();
        SdkCore.lastTrackedName = getString(R.string.api_request_token);
        SdkCore.httpClient = ApiClient.getInstance(this, SdkCore.lastTrackedName);
        SdkCore.baseFontSize = getResources().getDisplayMetrics().density;
        SdkCore.currentFontSize = getResources().getDisplayMetrics().scaledDensity;
        SdkCore.isFirstLaunch = !SdkCore.getBooleanPref("pref_app_init_status", false);
        launchScreenName = getString(R.string.launch_screen_name);

        setContentView(R.layout.activity_main);
        mainContent = (ViewGroup) findViewById(R.id.main_content);
        contentView = findViewById(android.R.id.content);
        FrameLayout container = (FrameLayout) findViewById(R.id.navigator_container);
        rootNavigator = new ScreenNavigator(this, container);
        titleView = rootNavigator.titleText;
        loadingView = (ContentLoadingProgressBar) findViewById(R.id.loading_view);
        // The side menu lies over the main content; ScreenNavigator's swipes and menu button move it.
        screenController = new ContentController(mainContent, findViewById(R.id.menu_overlay));
        drawer = new SideMenu(this, (ViewGroup) mainContent.getParent());
        biometricManager = new BiometricAuthenticator(this);
        biometricsAvailable = biometricManager.isHardwareAvailable();
        locationPermissions = new LocationPermissions(this);
        authOverlay = new AuthOverlayController(this);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(logoutReceiver, new IntentFilter("logout_timer_intent"));
        broadcasts.registerReceiver(warningReceiver, new IntentFilter("warning_timer_intent"));
        broadcasts.registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));

        SdkCore.uiHelper = new BackgroundDownloader(this);
        // The downloader drops requests made before its worker has prepared its looper: wait for it.
        while (SdkCore.uiHelper.getWorkerLooper() == null) {
            Thread.yield();
        }
        holdDeepLink(getIntent());
        showBlockingScreen();
        startInitialization();
        NewRelicInitializer.initNewRelic(this);
        rootCheck = new RootCheck(this);
        rootCheck.start(getString(R.string.safetynet_api_key));
    }

    /** The blocking screen comes from a local definition: the server is not reached yet. */
    private void showBlockingScreen() {
        Screen screen;
        try (InputStream in = getAssets().open("gardafen_sdk/screens/blocking.json")) {
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            screen = ActionJsonUtils.parseScreen(new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8)), null);
        } catch (Exception e) {
            throw new IllegalStateException("blocking screen definition", e);
        }
        BlockingViewController blocking = new BlockingViewController();
        blocking.screen = screen;
        rootNavigator.addScreenView(blocking);
        blocking.loadScreen(screen);
        blocking.onScreenEntered(ScreenEvent.PUSH_SCREEN, null);
    }

    private void startInitialization() {
        SdkCore.uiHelper.downloadSettings(settings ->
                SdkCore.uiHelper.downloadScreens(this, screens -> SdkCore.analytics.saveScreens(screens.screens)));
    }

    /** Called by the blocking screen when settings and screens are in: shows the launch screen. */
    public void onAppInitialized() {
        Screen screen = SdkCore.analytics.getScreenByName(launchScreenName);
        if (screen == null) {
            return;
        }
        FormController controller = screenFactory.create(screen.osController);
        controller.screen = screen;
        rootNavigator.pushScreenWithCallback(controller, true, () -> DeepLinkHelper.handleDeepLink(this, launchScreenName), null);
        Screen menu = SdkCore.analytics.getScreenByName(getString(R.string.menu_screen_name));
        if (menu != null && drawer.menuContainer.findViewById(R.id.menu_buttons) == null) {
            new MenuScreen().showIn(rootNavigator, drawer, menu);
        }
        scheduleSessionAlarms();
    }

    /** Called by the blocking screen's retry. */
    public void restartInitialization() {
        startInitialization();
    }

    /** Arms the session warning and logout alarms from the start of the session. */
    private void scheduleSessionAlarms() {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long now = SystemClock.elapsedRealtime();
        int minutes = getResources().getInteger(R.integer.session_timeout_minutes);
        PendingIntent warning = PendingIntent.getBroadcast(this, 0, new Intent(this, WarningAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent logout = PendingIntent.getBroadcast(this, 1, new Intent(this, LogoutAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + (minutes - 1) * 60000L, warning);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + minutes * 60000L, logout);
    }

    /**
     * The font scale or the theme changed (the manifest has the activity take both itself): the
     * SDK's text size follows, and the navigators lay their bars out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SdkCore.currentFontSize = getResources().getDisplayMetrics().scaledDensity;
        rootNavigator.refreshTheme();
        rootNavigator.updateTitleBarWidth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the background with biometric sign-in on: the overlay covers the app until the user is verified.
        if (state.inBackground && SdkCore.currentSession != null && SdkCore.currentSession.hasBiometricsEnabled()) {
            authOverlay.show(true);
        }
        state.inBackground = false;
    }

    @Override
    protected void onStop() {
        state.inBackground = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        isInForeground = true;
        rootNavigator.notifyHostResume();
        authOverlay.resumePrompt();
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        rootNavigator.notifyHostPause();
        authOverlay.pausePrompt();
        locationPermissions.onPause();
        super.onPause();
    }

    /** A session ends after a spell without use: each touch or key starts the session alarms again. */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (SdkCore.currentSession != null) {
            scheduleSessionAlarms();
        }
    }

    @Override
    protected void onDestroy() {
        closing = true;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(logoutReceiver);
        broadcasts.unregisterReceiver(warningReceiver);
        broadcasts.unregisterReceiver(consultStatusReceiver);
        if (currentActivity == this) {
            currentActivity = null;
        }
        rootCheck.stop();
        super.onDestroy();
    }

    // DeepLinkHelper.DeepLinkController

    @Override
    public String getLaunchScreenName() {
        return launchScreenName;
    }

    @Override
    public boolean isPendingLaunch() {
        FormController top = rootNavigator != null ? rootNavigator.getTopScreen() : null;
        return top == null || top instanceof BlockingViewController;
    }

    /**
     * The host's own sign-in, apart from the SDK's session (which DeepLinkHelper checks itself): this app has
     * none, so a link held while the app was locked runs once the biometric unlock dismisses the overlay.
     */
    @Override
    public boolean isLoggedIn() {
        return false;
    }

    /**
     * Opens a deep link's screens: the link's path (a screens/... request) goes to the server, with
     * the link's query values, as the top screen's url action, whose answer shows (see
     * FormController.sendAction); the values go as the selected data that RequestBuilder sends.
     */
    @Override
    public void navigateTo(String actionType, JSONObject deepLinkParams, boolean isLanding) {
        String path = Uri.parse(deepLinkParams.optString("mobile_url")).getPath();
        FormController top = rootNavigator.getTopScreen();
        if (path != null && path.length() > 1 && top != null) {
            Action action = new Action();
            action.type = "url";
            action.value = path.substring(1);
            top.selectedData.put("url_request_data", deepLinkParams);
            top.onAction(action, null);
            top.selectedData.remove("url_request_data");
        }
    }

    /** A link that opens the app (a VIEW intent) is held, with its query values, until a screen that may handle it shows. */
    private void holdDeepLink(Intent intent) {
        Uri link = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (link == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("mobile_url", link.toString());
            for (String name : link.getQueryParameterNames()) {
                params.put(name, link.getQueryParameter(name));
            }
        } catch (JSONException e) {
            return;
        }
        DeepLinkHelper.saveDeepLinkParams(params.toString());
    }

    /** A link that comes while the app runs is handled at once when the top screen allows it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        holdDeepLink(intent);
        FormController top = rootNavigator.getTopScreen();
        DeepLinkHelper.handleDeepLink(this, top != null && top.screen != null ? top.screen.name : null);
    }

    // Navigation

    /**
     * Back leaves the top screen: the open modal's, or the root navigator's. With one screen left,
     * or only the startup's blocking screen under the top one, the activity closes.
     */
    @Override
    public void onBackPressed() {
        // Held while input is locked; the navigator's next back action flushes it.
        if (inputLocked) {
            backPending = true;
            return;
        }
        if (rootNavigator != null && rootNavigator.hasModal()) {
            rootNavigator.popActiveModalOrScreen();
        } else if (rootNavigator != null && rootNavigator.screenStack.size() > 1
                && !(rootNavigator.screenStack.get(rootNavigator.screenStack.size() - 2) instanceof BlockingViewController)) {
            rootNavigator.popScreen(true, false, null);
        } else {
            super.onBackPressed();
        }
    }

    /** After the stack changed, and before the side menu opens, the menu marks the top screen's entry. */
    public void refreshNavigation() {
        FormController top = rootNavigator.getTopScreen();
        if (top != null && top.screen != null) {
            drawer.setScreenName(top.screen.name);
        }
    }

    public void onBeforeNavigation() {
        hideKeyboard();
        dismissDialogs();
    }

    public boolean isClosing() {
        return closing || isFinishing();
    }

    // Sizes

    /** True on a phone-sized window (under 600dp wide). */
    public boolean isCompact() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public int scaledPx(int dimenId) {
        return Math.round(getResources().getDimension(dimenId) * SdkCore.currentFontSize / SdkCore.baseFontSize);
    }

    public int getDimensionPixels(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    // Alerts, dialogs, messages

    public void showAlert(String title, String subtitle, String message, String cancelTitle, List<FormField> buttons, boolean cancelable, DismissListener listener) {
        showAlert(null, title, subtitle, message, cancelTitle, buttons, cancelable, listener, false);
    }

    /**
     * An alert with one button per field (its title; a tap runs the field's click listener) and,
     * when cancelTitle is given, a button that dismisses it and tells the listener.
     */
    public void showAlert(String tag, String title, String subtitle, String message, String cancelTitle, List<FormField> buttons, boolean cancelable, DismissListener listener, boolean blocking) {
        dismissAlert(false, false, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(subtitle != null && message != null ? subtitle + "\n\n" + message : subtitle != null ? subtitle : message)
                .setCancelable(cancelable && !blocking);
        if (buttons != null && !buttons.isEmpty()) {
            final FormField first = buttons.get(0);
            builder.setPositiveButton(first.title, (d, w) -> onAlertButton(first));
            if (buttons.size() > 1) {
                final FormField second = buttons.get(1);
                builder.setNeutralButton(second.title, (d, w) -> onAlertButton(second));
            }
        }
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle, (d, w) -> {
                if (listener != null) {
                    listener.onDismiss();
                }
            });
        }
        builder.setOnCancelListener(d -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
        currentAlertTitle = title;
        alert = builder.show();
    }

    private void onAlertButton(FormField field) {
        currentAlertTitle = null;
        if (field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
    }

    /** An alert (see showAlert) with the named drawable as its icon; no icon when image names none. */
    public void showDialog(String title, String subtitle, String message, String cancelTitle, String image, List<FormField> buttons, boolean cancelable, DismissListener listener) {
        showAlert(title, subtitle, message, cancelTitle, buttons, cancelable, listener);
        int icon = FieldUtils.getResourceId(this, image);
        if (icon != 0) {
            alert.setIcon(icon);
        }
    }

    /**
     * Shows one of a screen's dialogs: its fields, built by the controller they belong to, in a
     * dialog window. A tap on a field with an action closes the dialog, then runs the action.
     */
    public void showDialogScreen(FormController controller, Dialog2 screenDialog) {
        dismissDialog();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        for (FormField field : screenDialog.getFields()) {
            controller.addFieldView(content, null, field);
            final ClickActionListener action = field.clickActionListener;
            if (action != null) {
                field.clickActionListener = tapped -> {
                    dismissDialog();
                    action.onClick(tapped);
                };
            }
        }
        dialog = new Dialog(this);
        dialog.setContentView(content);
        dialog.show();
    }

    /**
     * A dialog of options for a cell: title, message, a radio group, a cancel button and a confirm
     * button that shows once an option is checked. The caller fills and shows it; dismissDialog
     * closes it.
     */
    public Dialog createOptionsDialog() {
        dismissDialog();
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.options_dialog);
        ((TextView) dialog.findViewById(R.id.dialog_cancel)).setText(SdkCore.sdkHelper.getLocalizedString("Cancel"));
        ((TextView) dialog.findViewById(R.id.dialog_confirm)).setText(SdkCore.sdkHelper.getLocalizedString("Confirm"));
        return dialog;
    }

    /** Takes off the fragments the activity shows (a picker, a dialog) before another is made. */
    public void closeFragment() {
        FragmentManager fragments = getSupportFragmentManager();
        FragmentTransaction removal = fragments.beginTransaction();
        for (Fragment fragment : fragments.getFragments()) {
            removal.remove(fragment);
        }
        removal.commitAllowingStateLoss();
    }

    public boolean isAlertShowing() {
        return alert != null && alert.isShowing();
    }

    public void closeAlert(boolean animated, boolean notify) {
        dismissAlert(animated, notify, null, false);
    }

    public void dismissAlert(boolean animated, boolean notify, DismissListener listener, boolean keepTitle) {
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
        if (!keepTitle) {
            currentAlertTitle = null;
        }
        if (notify && listener != null) {
            listener.onDismiss();
        }
    }

    /** Marks the navigation tip alert as seen. */
    public void setAlertSeen(boolean seen) {
        SdkCore.setBooleanPref("pref_alert_view", seen);
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void dismissDialogs() {
        dismissDialog();
        dismissAlert(false, false, null, false);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showErrorMessage(String text) {
        showAlert(SdkCore.sdkHelper.getLocalizedString("Error"), null, text, SdkCore.sdkHelper.getLocalizedString("Ok"), null, true, null);
    }

    public void hideLoading() {
        setLoading(false);
    }

    /** Shows or hides the loading indicator; while it shows, the activity is busy. */
    public void setLoading(boolean loading) {
        if (loading) {
            loadingView.show();
        } else {
            loadingView.hide();
        }
        setBusy(loading);
    }

    /** While busy, touches are held off the screens and screen readers skip them. */
    public void setBusy(boolean busy) {
        this.busy = busy;
        inputLocked = busy;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return busy || super.dispatchTouchEvent(event);
    }

    public boolean isBusy() {
        return busy;
    }

    /** Goes on after the rooted-device warning. */
    public void proceed(boolean accepted) {
        rootWarningPending = false;
        if (accepted) {
            onAppInitialized();
        } else {
            finish();
        }
    }

    // Permissions and results

    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /** The camera and the microphone, which a video visit needs, are granted. */
    public boolean hasPermissions() {
        return checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A host app that embeds the SDK may keep the window from fitting itself, and then no
     * permission is asked from a field. This build is not embedded.
     */
    public boolean isAutoFitWindowDisabled() {
        return false;
    }

    public boolean hasLocationPermissions() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isRequestingPermissions = false;
        isPermissionDialogVisible = false;
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (callback != null) {
            callback.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isAwaitingResult = false;
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Screens and fields

    /** A video visit started: it counts as activity, so the session alarms start again from now. */
    public void onVideoStarted() {
        scheduleSessionAlarms();
    }

    public void setRequestingServices(boolean requesting) {
        isRequestingServices = requesting;
    }

    /** A field's links menu (a context menu for screen readers) opened; linksMenuOpen stays set until it closes. */
    public void onLinksMenuOpened() {
        linksMenuOpen = true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        linksMenuOpen = false;
    }

    /** A field's error went away (the field is valid again): the top screen hides its error. */
    public void clearErrorState() {
        FormController top = rootNavigator.getTopScreen();
        if (top != null) {
            top.hideError();
        }
    }

    /** A field took focus (see the flags it sets above): the top screen's form lays out again. */
    public void refreshFormState() {
        FormController top = rootNavigator.getTopScreen();
        if (top != null && top.contentLayout != null) {
            top.contentLayout.requestLayout();
        }
    }

    // The top app bar (the root navigator's bar) and the auth overlay

    /** The bar's title while a form is saved. */
    public String saveScreenTitle() {
        return SdkCore.sdkHelper.getLocalizedString("Save");
    }

    /** The bar's title while a form is edited. */
    public String editScreenTitle() {
        return SdkCore.sdkHelper.getLocalizedString("Edit");
    }

    /** Puts the top screen's own title back in the bar and shows it. */
    public void updateTopAppBar(boolean animated) {
        FormController top = rootNavigator.getTopScreen();
        if (top != null && top.screen != null) {
            titleView.setText(top.screen.title);
        }
        rootNavigator.showTitle(animated);
    }

    /** This build has no floating debugger. */
    public void fadeOutFloatingDebugger() {
    }

    /** This build has no debug menu. */
    public void updateDebugMenu() {
    }

    /** The screen the auth overlay shows (a name in the downloaded screens). */
    public String authScreenName() {
        return getString(R.string.auth_screen_name);
    }

    /**
     * The main content under the side menu: the view whose content layout the menu's backdrop
     * mirrors, the overlay that dims it while the menu is out, the lock and the screen on top.
     */
    public final class ContentController {
        /** While set, the side menu does not open. */
        public boolean menuLocked;
        private final View contentView;
        private final View menuOverlay;

        ContentController(View contentView, View menuOverlay) {
            this.contentView = contentView;
            this.menuOverlay = menuOverlay;
        }

        public View getContentView() {
            return contentView;
        }

        public View getMenuOverlay() {
            return menuOverlay;
        }

        public FormController getActiveScreen() {
            return rootNavigator.getTopScreen();
        }

        /** While the menu is out, a swipe anywhere on the page can close it. */
        public void onSideMenuShown() {
            rootNavigator.expandSwipeArea();
        }

        /** Once the menu is in, only the edge strip opens it again. */
        public void onSideMenuHidden() {
            rootNavigator.resetSwipeAreaWidth();
        }
    }

    /** What the activity knows of the app's state. */
    public static final class AppState {
        /** Set while the activity is stopped (not visible). */
        public boolean inBackground;
        /** Set when a response came while the network was down. */
        public boolean offline;

        public void setOffline(boolean offline) {
            this.offline = offline;
        }
    }

    // Login

    /**
     * A login reply came (see FormController's url actions): its authentication (a JWT, or the
     * person's or client's credentials, with SSO and user data) is stored and makes the user; the
     * token refresh, the session alarms and the push registration start, and the logged-in screens
     * download, then their home shows.
     */
    public void onLoggedIn(JSONObject reply) {
        JSONObject authentication = reply.optJSONObject("authentication");
        SdkCore.httpClient.saveAuthentication(authentication);
        SdkCore.analytics.saveConfig(User.createUserWithData(authentication));
        MembersSdk.getInstance(this).scheduleTokenRefresh();
        scheduleSessionAlarms();
        SdkCore.sdkHelper.registerDeviceForPush();
        SdkCore.uiHelper.downloadLoggedInScreens(screens -> {
            SdkCore.analytics.saveScreens(screens.screens);
            runOnUiThread(() -> {
                Screen home = SdkCore.analytics.getScreenByName(getString(R.string.logged_in_screen_name));
                FormController controller = screenFactory.create(home.osController);
                controller.screen = home;
                rootNavigator.pushScreen(controller, true);
            });
        });
    }
}
