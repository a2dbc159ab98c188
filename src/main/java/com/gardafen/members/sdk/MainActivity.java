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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

import app.api.ApiClient;
import app.navigation.FormController;
import app.navigation.ScreenNavigator;
import app.screens.BlockingViewController;
import app.ui.ActivityResultListener;
import app.ui.DeepLinkHelper;
import app.ui.PermissionCallback;
import app.ui.SideMenu;
import analytics.ScreenEvent;
import biometric.BiometricAuthenticator;
import biometric.BiometricService;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionJsonUtils;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationPermissions;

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
    public boolean backPending;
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
    public String currentAlertTitle;

    private AlertDialog alert;
    private Dialog dialog;
    private boolean busy;
    private boolean closing;
    private PermissionCallback permissionCallback;
    private ActivityResultListener activityResultListener;
    private String launchScreenName;

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The session has run out: back to the launch screen.
            onAppInitialized();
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
                top.refreshScreen();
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
            // SQLCipher's native library is not there on a JVM host (Robolectric); the store
            // opens without it.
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
        biometricManager = new BiometricAuthenticator(this);
        biometricsAvailable = biometricManager.isHardwareAvailable();
        locationPermissions = new LocationPermissions(this);
        authOverlay = new AuthOverlayController(this);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(logoutReceiver, new IntentFilter("logout_timer_intent"));
        broadcasts.registerReceiver(warningReceiver, new IntentFilter("warning_timer_intent"));
        broadcasts.registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));

        SdkCore.uiHelper = new BackgroundDownloader(this);
        showBlockingScreen();
        startInitialization();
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
        rootNavigator.pushScreen(controller, true);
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

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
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

    @Override
    public boolean isLoggedIn() {
        return SdkCore.currentSession != null;
    }

    @Override
    public void navigateTo(String actionType, JSONObject deepLinkParams, boolean isLanding) {
        Screen screen = SdkCore.analytics.getScreenByName(deepLinkParams.optString("mobile_launch_screen_name", launchScreenName));
        if (screen != null) {
            FormController controller = screenFactory.create(screen.osController);
            controller.screen = screen;
            rootNavigator.pushScreen(controller, !isLanding);
        }
    }

    // Navigation

    @Override
    public void flushBack() {
        backPending = false;
        super.flushBack();
    }

    @Override
    public void onBackPressed() {
        if (inputLocked) {
            backPending = true;
            return;
        }
        super.onBackPressed();
    }

    /** Redraws the top screen after the stack changed. */
    public void refreshNavigation() {
        FormController top = rootNavigator.getTopScreen();
        if (top != null) {
            top.refreshScreen();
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
        currentAlertTitle = title;
        alert = builder.show();
    }

    private void onAlertButton(FormField field) {
        currentAlertTitle = null;
        if (field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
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
        setBusy(false);
    }

    /** While busy, touches are held off the screens and screen readers skip them. */
    public void setBusy(boolean busy) {
        this.busy = busy;
        inputLocked = busy;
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

    /**
     * True while a permission dialog is on screen: no second request is started then, since its
     * answer would go to the one permission callback the first request set.
     */
    public boolean isAutoFitWindowDisabled() {
        return isPermissionDialogVisible;
    }

    /**
     * A dialog the screen defines: one entry per field (its title); a tap closes the dialog and
     * runs the field's action on the controller.
     */
    public void showDialog(FormController controller, Dialog2 screenDialog) {
        dismissDialog();
        final List<FormField> fields = screenDialog.getFields();
        String[] titles = new String[fields.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = fields.get(i).title;
        }
        dialog = new AlertDialog.Builder(this)
                .setItems(titles, (d, which) -> {
                    dialog = null;
                    FormField field = fields.get(which);
                    controller.onAction(field.action, field);
                })
                .show();
    }
}
