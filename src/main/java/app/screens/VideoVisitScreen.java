/*
 * Runs a video visit on top of the form screen. On entry it reads the consultation id and video
 * credentials from the screen data and asks for camera and microphone permission. Once permission
 * is granted it builds a VideoController, starts a waiting-room polling service and binds the
 * overlay buttons. Status broadcasts from polling update a status text and leave the visit when it
 * is Completed or Cancelled. Leaving goes through leaveVideoRoom, then the controller's exit, then
 * finishVideoRoom, while failed starts go through endCall. Both paths reset shared state: the
 * SdkCore isPendingUpdate and isAnalyticsEnabled flags, the activity's videoScreen and loading
 * indicator, and the status bar margin.
 */
package app.screens;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiClient;
import core.Logger;
import app.core.StringLookup;
import core.VideoAuthDetails;
import core.VideoController;
import core.VideoStats;
import app.forms.RequestLocationKt;
import app.navigation.FormController;
import app.resources.Anims;
import app.resources.Ids;
import app.ui.ActionListener;
import app.ui.TdLog;
import app.ui.ColorUtils;
import app.ui.FormFieldView;
import app.ui.PermissionCallback;

import analytics.ScreenEvent;
import analytics.UpdateSource;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Dialog2;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionJsonUtils;
import com.gardafen.members.sdk.utils.EventType;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.ThreadUtils;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CarouselFieldView2;
import com.gardafen.members.sdk.views.CtaView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoVisitScreen extends FormController {
    /**
     * Named color for the Yes option of the fallback exit alert. It is replaced by the first child
     * screen's barColor when that is non-empty.
     */
    private String accentColor = "purple";
    /**
     * Set by showExitDialogScreen. onActionCompleted compares the completed field with it by
     * identity to decide whether to run the exit actions and leave.
     */
    private FormField exitButtonField;
    /**
     * Text view of the consultStateText field, found in buildLayout. Until it exists, status
     * broadcasts neither show their text nor store the status pref.
     */
    private TextView consultStateView;
    private CarouselFieldView2 scrollView;
    /**
     * First child screen, chosen in the permission-granted path. buildLayout draws nothing while
     * it is null.
     */
    private Screen currentScreen;
    /**
     * Finished at each teardown point. When it is a CtaView, bindControls takes its spinner center
     * and turns analytics off.
     */
    public ActionListener currentOverlay;
    /**
     * Looked up by bindControls. The upload and help buttons get listeners only when these screens
     * exist.
     */
    private Screen uploadScreen;
    private Screen helpModalScreen;
    /**
     * Name of the modal this screen opened last. A hide request through setStatusBarVisible only
     * goes ahead for that modal, and hiding clears the name.
     */
    private String openedScreenName;
    public boolean videoActive;
    private LinearLayout contentLayout;
    /**
     * Created in the permission-granted path of onScreenEntered. The lifecycle methods check it
     * for null before use.
     */
    private VideoController videoController;
    /**
     * Registered by startWaitingRoomPolling for consult_status_intent broadcasts and unregistered
     * on every teardown path.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                String statusText = extras.getString("status_text");
                int consultationId = extras.getInt("consultation_id");
                String status = extras.getString("consult_status");
                // Broadcasts for another consultation are ignored. A missing consultation_id extra
                // reads as 0 and is therefore dropped unless this visit's id is 0.
                if (consultationId != VideoVisitScreen.this.consultationId) {
                    return;
                }
                if (statusText != null && VideoVisitScreen.this.consultStateView != null) {
                    VideoVisitScreen.this.consultStateView.setText(statusText);
                    VideoVisitScreen.this.consultStateView.setContentDescription(statusText);
                    SdkCore.setStringPref("pref_consult_status", status);
                }
                // Completed or Cancelled, in any letter case, leaves the visit even when the
                // broadcast has no text to show.
                if (status != null && (status.equalsIgnoreCase("Completed") || status.equalsIgnoreCase("Cancelled"))) {
                    VideoVisitScreen.this.leaveVideoRoom(null);
                }
            }
        }
    };

    private void endCallWithError() {
        endCall(true);
    }

    private void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(statusReceiver);
    }

    /**
     * Teardown for a start that failed or was refused. It optionally shows the error toast, stops
     * status broadcasts, finishes the overlay and shows the status bar again. It then resets the
     * SdkCore flags, the loading indicator and the activity's videoScreen, and in embedded mode
     * closes a still-alive activity.
     */
    private void endCall(boolean showMessage) {
        if (showMessage) {
            mainActivity.showToast(SdkCore.sdkHelper.getLocalizedString("Error connecting to video call. Please try again later."));
        }
        unregisterStatusReceiver();
        ActionListener listener = currentOverlay;
        if (listener != null) {
            listener.onFinish();
        }
        setControlsVisible(true);
        SdkCore.isPendingUpdate = false;
        mainActivity.hideLoading();
        mainActivity.videoScreen = null;
        videoActive = false;
        SdkCore.isAnalyticsEnabled = true;
        restoreAccessibility();
        if (FieldUtils.isEmbeddedMode() && FieldUtils.isActivityAlive(mainActivity)) {
            mainActivity.finish();
        }
    }

    /**
     * Only runs with a consultation id and a send_location_url. A failure to get the location is
     * only logged.
     */
    private void startLocationTracking() {
        if (canSendLocation()) {
            mainActivity.locationPermissions.getCurrentLocation(this, null, null, () -> this.logLocationFailure());
        }
    }

    /**
     * onGranted runs at once below API 23 or when the activity already holds the permissions.
     * Otherwise camera and microphone are requested. If a request is already pending, neither
     * runnable runs for this call.
     */
    private void withPermissions(Runnable onGranted, Runnable onDenied) {
        if (Build.VERSION.SDK_INT < 23) {
            onGranted.run();
        } else if (mainActivity.hasPermissions()) {
            onGranted.run();
        } else if (!mainActivity.isRequestingPermissions) {
            mainActivity.setPermissionCallback(new PermissionCallback() {
                @Override
                public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    mainActivity.isRequestingPermissions = false;
                    // 56789 is the request code of the camera and microphone request below
                    if (requestCode == 56789) {
                        // An empty result array counts as denied, and any nonzero entry also
                        // denies. So onGranted needs at least one result, all of them zero.
                        boolean allGranted = grantResults.length > 0;
                        for (int result : grantResults) {
                            if (result != 0) {
                                allGranted = false;
                            }
                        }
                        if (allGranted) {
                            onGranted.run();
                        } else {
                            onDenied.run();
                            if (!FieldUtils.isEmbeddedMode()) {
                                mainActivity.showToast(SdkCore.sdkHelper.getLocalizedString("Required permission denied"));
                            }
                        }
                    }
                }
            });
            // The flag is set before the request, so further calls while it is open do nothing.
            // The callback clears it.
            mainActivity.isRequestingPermissions = true;
            mainActivity.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 56789);
        }
    }

    /**
     * Copies the screen's status_polling_config into the prefs read by the polling service and
     * returns whether polling should start. Example: {"interval_foreground": 10} stores 10, 40,
     * 120 and 3.0. {"enable": false} returns false and writes nothing, and a missing or non-object
     * config stores the defaults 20, 40, 120 and 3.0.
     */
    private boolean loadPollingConfig() {
        Object configObject = FieldUtils.getValue(screen, "status_polling_config");
        if (!(configObject instanceof JSONObject)) {
            // No polling config, fall back to defaults
            SdkCore.setLongPref("pref_polling_config_foreground_delay", 20L);
            SdkCore.setLongPref("pref_polling_config_background_delay", 40L);
            SdkCore.setLongPref("pref_polling_max_time", 120L);
            SdkCore.setFloatPref("pref_polling_config_failure_coeff", 3.0f);
            return true;
        }
        JSONObject config = (JSONObject) configObject;
        TdLog.infoChunked(this, "WaitingRoomPolling config: " + config);
        // enable defaults to true, so a config object without it still polls.
        if (!config.optBoolean("enable", true)) {
            return false;
        }
        int foregroundInterval = config.optInt("interval_foreground", 20);
        int backgroundInterval = config.optInt("interval_background", 40);
        int maxPollingTime = config.optInt("max_polling_time", 120);
        float failureCoeff = (float) config.optDouble("failure_coefficient", 3.0d);
        SdkCore.setLongPref("pref_polling_config_foreground_delay", foregroundInterval);
        SdkCore.setLongPref("pref_polling_config_background_delay", backgroundInterval);
        SdkCore.setLongPref("pref_polling_max_time", maxPollingTime);
        SdkCore.setFloatPref("pref_polling_config_failure_coeff", failureCoeff);
        return true;
    }

    /**
     * Any non-String value, including a missing one, counts as no URL, which also turns off
     * location sending through canSendLocation.
     */
    private String getLocationUrl() {
        Object url = FieldUtils.getValue(screen, "send_location_url");
        if (url instanceof String) {
            return (String) url;
        }
        return null;
    }

    private void logLocationFailure() {
        TdLog.debug(this, "Unable to get user precise location");
    }

    /**
     * Completion of the controller's exit request. In embedded mode it closes the activity with no
     * transition animation and returns early, so onFinished and the flag resets below are not run
     * there.
     */
    private void finishVideoRoom(Runnable onFinished) {
        unregisterStatusReceiver();
        if (FieldUtils.isEmbeddedMode() && FieldUtils.isActivityAlive(mainActivity)) {
            mainActivity.finish();
            int anim = Anims.none;
            mainActivity.overridePendingTransition(anim, anim);
            return;
        }
        if (onFinished != null) {
            onFinished.run();
        }
        mainActivity.videoScreen = null;
        SdkCore.isPendingUpdate = false;
        mainActivity.hideLoading();
        videoActive = false;
        SdkCore.isAnalyticsEnabled = true;
    }

    /**
     * Runs on the separate thread started by onLocationUpdated.
     */
    private void sendLocation(String url) {
        // This posts every value in formState, not only the location fields. That includes earlier
        // form values and consult_id.
        SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, url, formState.values, false);
    }

    private void onExitClicked(View view) {
        showExitDialog();
    }

    private void onUploadClicked(View view) {
        // Opens ImageUploadInfo as a modal on the top screen's navigator and carries member_id
        // over when present. The modal's name is recorded so the status bar is hidden again only
        // when that modal closes. The video overlay is hidden here, and onScreenChanged shows it
        // again once no modal remains.
        FormController controller = Screen.loadScreenByName(mainActivity, uploadScreen.name);
        if (formState.values.containsKey("member_id")) {
            controller.formState.values.put("member_id", formState.values.get("member_id"));
        }
        openedScreenName = uploadScreen.name;
        setControlsVisible(true);
        mainActivity.rootNavigator.getTopScreen().navigator.showModalScreen(controller, null);
        videoController.setOverlayVisible(false);
    }

    private void onHelpClicked(View view) {
        // Unlike upload, the controller comes from the screen factory using the modal's
        // osController and is given the Screen object directly, and no member_id is copied.
        FormController controller = mainActivity.screenFactory.create(helpModalScreen.osController);
        controller.screen = helpModalScreen;
        openedScreenName = helpModalScreen.name;
        setControlsVisible(true);
        mainActivity.rootNavigator.getTopScreen().navigator.showModalScreen(controller, null);
        videoController.setOverlayVisible(false);
    }

    private void setControlsVisible(boolean visible) {
        setStatusBarVisible(visible, null);
    }

    /**
     * Showing sets the content view's top margin to the status bar's layout height, so content
     * sits below the bar. Hiding sets the margin to 0. Nothing happens when SdkCore.activeView is
     * null.
     */
    private void setStatusBarVisible(boolean visible, String screenName) {
        View statusBar = SdkCore.activeView;
        if (statusBar == null) {
            return;
        }
        if (visible) {
            statusBar.setVisibility(View.VISIBLE);
            int statusBarHeight = SdkCore.activeView.getLayoutParams().height;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainActivity.contentView.getLayoutParams();
            params.topMargin = statusBarHeight;
            return;
        }
        // Only hide when the closing screen is the one this screen opened
        if (screenName != null && openedScreenName != null && !screenName.equals(openedScreenName)) {
            return;
        }
        // A null screenName, or no recorded modal, hides the bar without the name check.
        SdkCore.activeView.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) mainActivity.contentView.getLayoutParams();
        contentParams.topMargin = 0;
        openedScreenName = null;
    }

    /**
     * Resets the header bar's focus and accessibility settings. It is called on every path that
     * ends or leaves the visit.
     */
    private void restoreAccessibility() {
        if (mainActivity.rootNavigator != null) {
            mainActivity.rootNavigator.getHeaderBar().setDescendantFocusability(131072);
            mainActivity.rootNavigator.getHeaderBar().setImportantForAccessibility(0);
        }
    }

    /**
     * Runs the actions in the screen's exit_actions array in order through onAction. Entries for
     * which parseAction returns null are skipped, and anything other than a JSONArray runs
     * nothing.
     */
    private void runExitActions() {
        Object actionsObject = FieldUtils.getValue(screen, "exit_actions");
        if (actionsObject instanceof JSONArray) {
            JSONArray actions = (JSONArray) actionsObject;
            for (int i = 0; i < actions.length(); i++) {
                Action action = ActionJsonUtils.parseAction(actions.optJSONObject(i));
                if (action != null) {
                    TdLog.infoChunked(this, "Video room exit action: " + action);
                    onAction(action, null);
                }
            }
        }
    }

    /**
     * Builds the white overlay over the video from currentScreen's fields. The reveal callback
     * calls it 500 ms after the controller reveals. The layout starts fully transparent and fades
     * in over 750 ms after its first layout pass.
     */
    private void buildLayout() {
        ActionListener listener = currentOverlay;
        if (listener != null) {
            listener.onFinish();
        }
        // Margins below are 20 dp converted to pixels. For example, at density 2.0 that is 40 px.
        float density = mainActivity.getResources().getDisplayMetrics().density;
        if (currentScreen == null) {
            return;
        }
        contentLayout = new LinearLayout(mainActivity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setAlpha(0.0f);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoController.addOverlayView(contentLayout);
        for (FormField field : currentScreen.fields) {
            // Fields carrying the TDFieldOptionIgnore param get no view at all.
            if (!field.params.contains("TDFieldOptionIgnore")) {
                addFieldView(contentLayout, null, field);
                View fieldView = field.view;
                if (fieldView != null && (fieldView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();
                    if (field.name.equals("gardafenLogo")) {
                        layoutParams.topMargin = Math.round(density * 20.0f);
                    } else if (field.name.equals("consultStateText") && (field.view instanceof TextView)) {
                        consultStateView = (TextView) field.view;
                        consultStateView.setGravity(Gravity.CENTER);
                        consultStateView.setText(SdkCore.sdkHelper.getLocalizedString("Loading your visit status..."));
                        consultStateView.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Loading your visit status..."));
                        if (videoController != null) {
                            int nextId = videoController.getNextFocusId();
                            consultStateView.setNextFocusForwardId(nextId);
                            consultStateView.setNextFocusDownId(nextId);
                        }
                        consultStateView.setNextFocusLeftId(consultStateView.getId());
                        consultStateView.setNextFocusUpId(consultStateView.getId());
                        // Let accessibility services announce the status once it is shown
                        mainActivity.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                consultStateView.sendAccessibilityEvent(8);
                            }
                        }, 800);
                        layoutParams.topMargin = Math.round(density * 20.0f);
                        layoutParams.bottomMargin = 0;
                    } else if (field.view instanceof CarouselFieldView2) {
                        scrollView = (CarouselFieldView2) field.view;
                        scrollView.setOnScrollListener(new CarouselFieldView2.OnScrollListener() {
                            @Override
                            public void onScrolled() {
                                if (!videoController.isCarouselAtEnd()) {
                                    videoController.goBack();
                                }
                            }
                        });
                    }
                }
            }
        }
        // Fade the overlay in once it has been laid out
        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator fadeIn = ValueAnimator.ofFloat(0.0f, 1.0f);
                fadeIn.setDuration(750L);
                fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        contentLayout.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                fadeIn.start();
                // The listener removes itself after the first layout so later layout passes do not
                // restart the fade.
                contentLayout.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Stores the consultation id and start time for WaitingRoomPollingService, starts it and
     * registers the status receiver. When the config disables polling, nothing is started or
     * registered, so no status broadcast reaches this screen.
     */
    private void startWaitingRoomPolling() {
        if (!loadPollingConfig()) {
            return;
        }
        SdkCore.setLongPref("pref_consult_id", consultationId);
        Intent pollingIntent = new Intent(mainActivity, WaitingRoomPollingService.class);
        SdkCore.setLongPref("pref_waiting_room_polling_start", System.currentTimeMillis());
        mainActivity.startService(pollingIntent);
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(statusReceiver, new IntentFilter("consult_status_intent"));
    }

    /**
     * Called right after the controller is built. It hides the status bar, marks an update pending
     * and wires exit, then wires upload and help only when their screens exist.
     */
    private void bindControls() {
        ActionListener listener = currentOverlay;
        if (listener instanceof CtaView) {
            CtaView ctaView = (CtaView) listener;
            VideoController.setSpinnerCenter(ctaView.getSpinnerCenterLocation());
            SdkCore.isAnalyticsEnabled = false;
        }
        setControlsVisible(false);
        SdkCore.isPendingUpdate = true;
        videoController.setExitClickListener(view -> this.onExitClicked(view));
        Screen uploadInfoScreen = SdkCore.analytics.getScreenByName("ImageUploadInfo");
        this.uploadScreen = uploadInfoScreen;
        if (uploadInfoScreen != null) {
            videoController.setUploadClickListener(view -> this.onUploadClicked(view));
        }
        Screen helpScreen = SdkCore.analytics.getScreenByName("ConsultationHelpModal");
        this.helpModalScreen = helpScreen;
        if (helpScreen != null) {
            videoController.setHelpClickListener(view -> this.onHelpClicked(view));
        }
    }

    /**
     * Requires screen data, a loaded consultation id and a String send_location_url.
     */
    private boolean canSendLocation() {
        return this.screen != null && consultationId != -1 && getLocationUrl() != null;
    }

    /**
     * A dialog named exitDialog in the screen's own dialogs takes precedence. Otherwise a
     * confirmation alert is shown: Yes marks the activity busy, runs the exit actions and leaves
     * the visit, and No only closes the alert.
     */
    private void showExitDialog() {
        for (Dialog2 dialog : screen.dialogs) {
            if (dialog.getName().equals("exitDialog")) {
                showExitDialogScreen(dialog);
                return;
            }
        }
        ArrayList<FormField> options = new ArrayList<>();
        FormField yesOption = new FormField();
        yesOption.title = mainActivity.getString(android.R.string.yes);
        yesOption.color = accentColor;
        yesOption.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                mainActivity.setBusy(true);
                runExitActions();
                leaveVideoRoom(null);
            }
        };
        options.add(yesOption);
        mainActivity.showAlert(null, null, SdkCore.sdkHelper.getLocalizedString("Are you sure you want to leave this Video visit?"), mainActivity.getString(android.R.string.no), options, false, null);
    }

    private void showExitDialogScreen(Dialog2 dialog) {
        for (FormField field : dialog.getFields()) {
            if (field.name.equals("exitButton")) {
                exitButtonField = field;
                break;
            }
        }
        // While the call is not already ending, the exit button's action becomes dismiss. When
        // that button completes, onActionCompleted still runs the exit actions and leaves.
        if (exitButtonField != null && !videoController.isCallEnding()) {
            exitButtonField.action.value = "dismiss";
        }
        this.mainActivity.showDialogScreen(this, dialog);
    }

    @Override
    public void onScreenEntered(ScreenEvent event, HashMap<UpdateSource, Object> data) {
        super.onScreenEntered(event, data);
        videoActive = true;
        FrameLayout videoContainer = (FrameLayout) this.mainActivity.findViewById(Ids.videoContainer);
        consultationId = loadConsultationId();
        TdLog.infoChunked(this, "consultId: " + consultationId);
        if (consultationId != -1) {
            if (FieldUtils.isEmbeddedMode()) {
                // In embedded mode the id is also stored as SdkCore.currentState, narrowed to int.
                SdkCore.currentState = (int) consultationId;
            }
            JSONObject json = getVideoAuthJson(consultationId);
            if (json != null) {
                VideoAuthDetails details = VideoAuthDetails.parse(json);
                if (details != null) {
                    withPermissions(new Runnable() {
                        @Override
                        public void run() {
                            int accent = ColorUtils.primaryColor(mainActivity);
                            // The first child screen supplies the overlay fields. A non-empty
                            // barColor on it becomes both the alert accent name and the
                            // controller's resolved color.
                            if (screen.childScreens.size() > 0) {
                                currentScreen = screen.childScreens.get(0);
                                if (!currentScreen.barColor.isEmpty()) {
                                    accentColor = currentScreen.barColor;
                                    accent = ColorUtils.resolveNamedColor(mainActivity, currentScreen.barColor);
                                }
                            }
                            // Reports containing conference_statistic go to the conference stats
                            // endpoint and all others to the video log. Nothing is sent while
                            // there is no HTTP client.
                            VideoStats.StatsCallback statsCallback = statsParams -> {
                                if (SdkCore.httpClient != null) {
                                    if (statsParams.containsKey("conference_statistic")) {
                                        SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "/api/v2/conference_stats", statsParams, false);
                                    } else {
                                        SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, "/video/log", statsParams, false);
                                    }
                                }
                            };
                            Logger logger = new Logger() {
                                @Override
                                public void log(Level level, String message) {
                                    // Only INFO and ERR are written to TdLog, but every level is
                                    // passed to the SDK log.
                                    if (level == Level.INFO) {
                                        TdLog.infoChunked(this, message);
                                    } else if (level == Level.ERR) {
                                        TdLog.error(this, message);
                                    }
                                    SdkCore.sdkHelper.onTaskResult(EventType.UI, message);
                                }
                            };
                            StringLookup translator = text -> SdkCore.sdkHelper.getLocalizedString(text);
                            Runnable onError = () -> endCall(true);
                            Runnable onFinishCta = () -> {
                                if (currentOverlay instanceof CtaView) {
                                    currentOverlay.onFinish();
                                }
                            };
                            // After the controller reveals, the overlay is built 500 ms later on
                            // the main handler, loading is hidden, and analytics is enabled again.
                            Runnable onReveal = () -> {
                                mainActivity.getMainHandler().postDelayed(() -> buildLayout(), 500L);
                                mainActivity.hideLoading();
                                videoActive = false;
                                SdkCore.isAnalyticsEnabled = true;
                            };
                            // After building, the order is: polling and the status receiver start,
                            // the controls bind and hide the status bar, the activity is told the
                            // video started, the lockout pref is reset to -1, and location
                            // tracking begins.
                            videoController = new VideoController.Builder(mainActivity).screen(videoContainer).details(details).color(accent).statsCallback(statsCallback).logger(logger).translator(translator).onError(onError).onFinishCallbacks(onFinishCta, onReveal).consultationId(consultationId).build();
                            startWaitingRoomPolling();
                            bindControls();
                            mainActivity.onVideoStarted();
                            SdkCore.setLongPref("pref_app_lockout", -1L);
                            startLocationTracking();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Denied permission finishes the overlay and ends the call without the
                            // error toast.
                            if (currentOverlay != null) {
                                currentOverlay.onFinish();
                            }
                            endCall(false);
                        }
                    });
                } else {
                    TdLog.error(this, "Error: videoAuthDetails missing info");
                    endCallWithError();
                }
            } else {
                TdLog.error(this, "Error: videoAuthDetails not found ");
                endCallWithError();
            }
        } else {
            TdLog.error(this, "Error: consultId not found ");
            endCallWithError();
        }
    }

    @Override
    public void onScreenExited() {
        // Stops status broadcasts and clears the pending-update flag and the loading indicator
        // when the screen is exited.
        super.onScreenExited();
        unregisterStatusReceiver();
        SdkCore.isPendingUpdate = false;
        mainActivity.hideLoading();
    }

    @Override
    public void onActionCompleted(com.gardafen.members.sdk.data.Action action, FormField field) {
        // Identity comparison: only the exit button found in the exitDialog dialog triggers the
        // exit actions and leaving, and the base handling then still runs.
        FormField formField = exitButtonField;
        if (formField != null && formField == field) {
            runExitActions();
            leaveVideoRoom(null);
        }
        super.onActionCompleted(action, field);
    }

    /**
     * Shared leave path for the exit alert, the exit button, a Completed or Cancelled status and
     * permissions denied on resume. Without a controller, only the accessibility, analytics and
     * status bar changes happen. Otherwise finishVideoRoom runs when the controller's exit
     * completes.
     */
    public void leaveVideoRoom(Runnable onFinished) {
        restoreAccessibility();
        SdkCore.isAnalyticsEnabled = false;
        setControlsVisible(true);
        if (videoController != null) {
            videoController.requestExit(() -> finishVideoRoom(onFinished));
        }
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // Permissions are checked again on each resume, and the visit is left if they are no
        // longer granted.
        withPermissions(new Runnable() {
            @Override
            public void run() {
                if (videoController != null) {
                    videoController.resume();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                leaveVideoRoom(null);
            }
        });
    }

    public void onBackPressed() {
        // The exit dialog shows when there is no controller or when canGoBack returns true.
        // Otherwise back is passed to the controller's goBack.
        if (this.videoController == null || this.videoController.canGoBack()) {
            showExitDialog();
        } else {
            this.videoController.goBack();
        }
    }

    public void onScreenChanged(String param) {
        // The overlay is shown again only once the top navigator has no modal. The status bar
        // hides only if the changed screen is the modal this screen opened, or if no modal was
        // recorded.
        if (!this.mainActivity.rootNavigator.getTopScreen().navigator.hasModal() && videoController != null) {
            videoController.setOverlayVisible(true);
        }
        setStatusBarVisible(false, param);
    }

    @Override
    public void releaseChildViews() {
        // Commits each direct FormFieldView child of the overlay. Views nested deeper are not
        // visited.
        if (contentLayout != null) {
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View child = contentLayout.getChildAt(i);
                if (child instanceof FormFieldView) {
                    ((FormFieldView) child).commit();
                }
            }
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        TdLog.infoChunked(this, "Location permission granted");
        // After permission is granted, a location update is requested. Failure is only logged, and
        // the success callback is empty because results arrive through onLocationUpdated.
        mainActivity.locationPermissions.requestLocationUpdate(this, () -> this.logLocationFailure(), () -> { }, null);
    }

    @Override
    public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);
        if (canSendLocation()) {
            // The location and consult_id are added to the shared formState that sendLocation posts.
            RequestLocationKt.addLocationParams(formState, location);
            formState.values.put("consult_id", consultationId);
            final String url = getLocationUrl();
            // The URL is read again from the screen data, so it is checked again before the thread
            // captures it.
            if (url == null) {
                return;
            }
            ThreadUtils.Companion.newThread(() -> sendLocation(url), "Location send thread").start();
        }
    }

    /** The consultation of this visit, -1 while none is loaded. */
    private long consultationId = -1;

    /**
     * The consultation id the screen carries in its data ("consultation_id", put there by the
     * action that opened it), or -1 when there is none.
     */
    private long loadConsultationId() {
        // Example: 42 or "42" gives 42, and " 42 " also parses after trimming. "abc", a missing
        // value or any other type gives -1, which makes onScreenEntered end with the error toast.
        Object id = FieldUtils.getValue(screen, "consultation_id");
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            try {
                return Long.parseLong(((String) id).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The video service's credentials for the consultation, as the screen's data carries them
     * ("video_auth"), or null when there are none.
     */
    private JSONObject getVideoAuthJson(long consultationId) {
        // Any value that is not a JSONObject returns null, and onScreenEntered then ends with the
        // error toast.
        Object auth = FieldUtils.getValue(screen, "video_auth");
        return auth instanceof JSONObject ? (JSONObject) auth : null;
    }
}
