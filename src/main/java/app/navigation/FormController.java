package app.navigation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FieldViewHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AttachmentPicker;
import com.gardafen.members.sdk.utils.FieldRuleEvaluator;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.FabView;
import com.gardafen.members.sdk.views.SliderFieldView;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.TdFieldView;
import com.gardafen.members.sdk.views.DatePickerFragment;
import com.gardafen.members.sdk.views.form.text.field.container.DateFieldContract;
import com.gardafen.members.sdk.views.form.text.field.container.PickerFieldContainer;
import com.gardafen.members.sdk.views.PhotoPicker;
import com.gardafen.members.sdk.data.Conditional;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import org.joda.time.LocalTime;
import java.lang.ref.WeakReference;
import java.util.Date;
import app.ui.ActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import analytics.ScreenEvent;
import analytics.UpdateSource;
import app.api.ApiClient;
import app.api.ApiError;
import app.api.ApiManager;
import app.api.FileExtensions;
import app.api.ApiRequest;
import app.api.ScreenState;
import app.fieldstate.ActionEventFilter;
import app.fieldstate.DefaultPropertyHandlerProvider;
import app.fieldstate.PropertyApplier;
import app.fieldstate.PropertyHandlerProvider;
import app.fieldstate.StateHandler;
import app.refresh.PullRefreshLayout;
import app.screens.ScreenCallbacks;
import app.typography.FieldRenderer;
import app.ui.CalendarEventHelper;
import app.ui.ColorUtils;
import app.ui.ErrorDisplay;
import app.ui.FormFieldView;
import biometric.BiometricService;
import callbacks.MicCallback;
import field.FieldActionEvent;
import field.FieldActionEventState;
import field.FieldState;
import screen.navigation.ScreenActionHandler;
import viewcontroller.ActionHandler;
import viewcontroller.FormValidator;
import viewcontroller.RequestBuilder;
import viewcontroller.ViewControllerDataProvider;

/**
 * The controller of one server-described screen: it binds the screen view that ScreenNavigator
 * inflates, builds the field views through FieldRenderer, keeps the form's state and request,
 * and hands actions to the action handlers. Every screen class in app/screens extends it; a
 * screen whose osController names no class is shown by a plain FormController.
 */
public class FormController implements ScreenCallbacks, MicCallback {

    /** Run by ScreenNavigator.refreshScreens once a refreshed screen has been laid out. */
    public interface Callback {
        void execute();
    }

    // ---------------------------------------------------------------- screen, host and state

    /** The screen definition shown by this controller. */
    public Screen screen;

    public MainActivity mainActivity;

    /** The navigator this screen sits in; for a modal screen, the modal's own nested navigator. */
    public ScreenNavigator navigator;

    /** Field name to field view, for the fields placed directly on the screen (not in containers). */
    public final LinkedHashMap<String, View> fieldViews = new LinkedHashMap<>();

    /** Values gathered along a flow, copied from screen to screen by ScreenNavigator. */
    public ScreenState formState = new ScreenState();

    /** State handed in by the request that opened this screen as a modal. */
    public ScreenState savedState;

    /** The request this screen was opened with; new requests are copies of it. */
    public ApiRequest navRequest;

    /** Data selected before this screen was opened (url_request_data and the like), sent with requests. */
    public final HashMap<String, Object> selectedData = new HashMap<>();

    /** The API response this screen was built from. */
    protected ApiManager responseHandler;

    /** The view that last took input focus in this screen. */
    public View firstResponder;

    // ---------------------------------------------------------------- views of the screen layout

    private View rootView;
    public ScreenBackgroundImageView backgroundView;
    public PullRefreshLayout refreshLayout;
    /** The scrolling page that holds the screen's content. */
    private ScreenScrollView pageView;
    /** The layout the field views are placed in. */
    public ViewGroup contentLayout;
    /** Where footer fields go: pinned below the page in the sticky-footer layout. */
    public ViewGroup footerLayer;
    /** Row container of list screens; null for other screens. */
    public ViewGroup rowLayouts;
    /** The screen's own title view, where its layout has one (none here); the bar's title is the navigator's titleText. */
    public TextView titleView;
    public final Rect hitRect = new Rect();
    private FieldRenderer renderer;

    /** Width of the screen when its fields were last laid out. */
    public int screenWidth;
    public int savedScrollX;
    public int savedScrollY;

    // ---------------------------------------------------------------- nav bar values (set by ScreenNavigator)

    public float backX;
    public float closeX;
    public float closeAltX;
    public float menuX;
    public float weight;
    public float widthRatio;
    public int leftMargin;
    public int rightMargin;
    public float menuIconAlpha;
    public int buttonColor;
    /** Background colour of the page. */
    public int bgColor = Color.WHITE;
    /** Non-zero for a screen drawn under a transparent nav bar. */
    public int fullScreen;
    public float bottomOffset;

    /** What the view-controller helpers (ActionHandler, RequestBuilder, FormValidator) read. */
    private final ViewControllerDataProvider dataProvider = new ViewControllerDataProvider() {
        @Override
        public FormController getViewController() {
            return FormController.this;
        }

        @Override
        public Screen getScreenData() {
            return screen;
        }

        @Override
        public ApiRequest getRequest() {
            return navRequest;
        }

        @Override
        public void setRequest(ApiRequest request) {
            navRequest = request;
        }

        @Override
        public ApiManager getResponse() {
            return responseHandler;
        }

        @Override
        public LinkedHashMap<String, View> getFieldViews() {
            return fieldViews;
        }

        @Override
        public HashMap<String, Object> getSelectedData() {
            return selectedData;
        }

        @Override
        public MainActivity getActivity() {
            return mainActivity;
        }

        @Override
        public MainActivity getAppContext() {
            return mainActivity;
        }

        @Override
        public ScreenNavigator getNavigator() {
            return navigator;
        }
    };

    // ---------------------------------------------------------------- binding and loading

    /**
     * Binds the screen view that the navigator inflated (R.layout.screen, screen_tablet or
     * screen_sticky_footer) and the navigator that shows it.
     */
    public void attachTo(ScreenNavigator navigator, View view) {
        this.navigator = navigator;
        this.mainActivity = navigator.getActivity();
        this.rootView = view;
        this.backgroundView = view.findViewById(R.id.screen_background);
        this.refreshLayout = view.findViewById(R.id.screen_refresh);
        this.pageView = view.findViewById(R.id.screen_page);
        this.contentLayout = view.findViewById(R.id.screen_content);
        this.footerLayer = view.findViewById(R.id.screen_footer);
    }

    /** The screen's own view, as added to the navigator's screen container. */
    public View containerView() {
        return rootView;
    }

    /** The scrolling page that holds the screen's content; its colour is the screen's background. */
    public ScreenScrollView getPageView() {
        return pageView;
    }

    /** Stores the screen and builds its views. */
    public void loadScreen(Screen screen) {
        this.screen = screen;
        if (pageView != null) {
            savedScrollX = pageView.getScrollX();
            savedScrollY = pageView.getScrollY();
        }
        applyBackground();
        onScreenLoaded(screen);
    }

    /**
     * Prepares the field data, then builds the views. Subclasses change the fields before calling
     * this and read the views after it.
     */
    public void onScreenLoaded(Screen screen) {
        onPrepareFields(screen);
        bindScreen(screen);
        configureEditor();
    }

    /** Called before the views are built; subclasses change the field data here. */
    public void onPrepareFields(Screen screen) {
    }

    /** Builds a view for each field of the screen, in place of any built before, and registers it by field name. */
    public void bindScreen(Screen screen) {
        this.screen = screen;
        fieldViews.clear();
        if (contentLayout == null) {
            return;
        }

        contentLayout.removeAllViews();
        if (footerLayer != null) {
            footerLayer.removeAllViews();
        }

        screenWidth = contentLayout.getWidth();
        for (FormField field : screen.fields) {
            // Fields marked TDFieldOptionIgnore get no view.
            if (field.params.contains("TDFieldOptionIgnore")) {
                continue;
            }

            ViewGroup parent = field.isFooter() && footerLayer != null ? footerLayer : contentLayout;
            addFieldView(parent, null, field);
        }

        getRenderer().reset();
        applyFieldRules();
    }

    /** Builds the view of one field into parent, at index (null appends). Returns whether it was placed. */
    public boolean addFieldView(ViewGroup parent, Integer index, FormField field) {
        return getRenderer().fits(parent, index, field);
    }

    /** Adds a field after another one (at the end without one), both to the screen's fields and to the views. */
    public void addField(FormField field, FormField after) {
        int position = after != null ? screen.fields.indexOf(after) + 1 : screen.fields.size();
        screen.fields.add(position, field);
        ViewGroup parent = contentLayout;
        Integer index = null;
        if (after != null && after.view != null && after.view.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) after.view.getParent();
            index = parent.indexOfChild(after.view) + 1;
        }

        addFieldView(parent, index, field);
    }

    /** Removes a field's view and the field itself. */
    public void removeField(String name) {
        FormField field = FormField.getFieldByName(screen.fields, name);
        View view = fieldViews.remove(name);
        if (view == null && field != null) {
            view = field.view;
        }

        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        if (field != null) {
            screen.fields.remove(field);
        }
    }

    /**
     * Called by FieldRenderer for each field view it creates: a calendar picker field (DateTimeField) opens its calendar
     * when it is focused, a time picker field (PickerFieldContainer) the time picker; a FAB, placed transparent, fades in; a slider's new score checks the field rules again.
     */
    public void onFieldViewCreated(FormField field) {
        if (field.view instanceof TdFieldView && ((TdFieldView) field.view).getFormContainer() instanceof DateFieldContract) {
            TdFieldView view = (TdFieldView) field.view;
            view.setEditTextActionListener(() -> pickDate(view));
        }
        if (field.view instanceof TdFieldView && ((TdFieldView) field.view).getFormContainer() instanceof PickerFieldContainer) {
            TdFieldView view = (TdFieldView) field.view;
            view.setEditTextActionListener(() -> pickTime(view));
        }
        if (field.view instanceof FabView) {
            ((FabView) field.view).show();
        }
        if (field.view instanceof SliderFieldView) {
            ((SliderFieldView) field.view).setOnSeekBarProgressChangeListener((index, fromUser) -> applyFieldRules());
        }
    }

    /** Called once the views exist, to set up editors such as keyboard actions. */
    public void configureEditor() {
    }

    /** Builds the screen's views again from its definition. */
    public void reload() {
        loadScreen(screen);
        prefillFields();
    }

    public void restoreScroll(int x, int y) {
        if (pageView != null) {
            pageView.scrollTo(x, y);
        }
    }

    private FieldRenderer getRenderer() {
        if (renderer == null) {
            renderer = new FieldRenderer(mainActivity, this);
        }

        return renderer;
    }

    /** Page colour and background image from the screen definition. */
    private void applyBackground() {
        if (!screen.backgroundColor.isEmpty()) {
            bgColor = ColorUtils.resolveNamedColor(mainActivity, screen.backgroundColor);
        } else {
            // A background image shows through a page without colour.
            bgColor = screen.backgroundImage.isEmpty() ? Color.WHITE : Color.TRANSPARENT;
        }

        if (pageView != null) {
            pageView.setBackgroundColor(bgColor);
        }

        if (backgroundView != null) {
            backgroundView.setImage(screen.backgroundImage);
        }
    }

    // ---------------------------------------------------------------- field values and validation

    /** Fills the field views from the flow's values and the values saved for this screen. */
    public void prefillFields() {
        if (screen == null) {
            return;
        }

        for (FormField field : screen.fields) {
            populateField(field);
        }
    }

    /** Sets one field view's value from the flow's values, or from the values saved for this screen. */
    public void populateField(FormField field) {
        Object value = formState.values.get(field.name);
        if (value == null && navigator != null) {
            HashMap saved = navigator.savedFieldValues.get(screen.name);
            if (saved != null) {
                value = saved.get(field.name);
            }
        }

        if (value != null && field.view instanceof FormFieldView) {
            ((FormFieldView) field.view).setFieldValue(value);
        }
    }

    /** Field name to value of every field view that holds a value. */
    public HashMap<String, Object> collectFieldValues() {
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, View> entry : fieldViews.entrySet()) {
            if (entry.getValue() instanceof FormFieldView) {
                Object value = ((FormFieldView) entry.getValue()).getFieldValue();
                if (value != null) {
                    values.put(entry.getKey(), value);
                }
            }
        }

        return values;
    }

    /** A copy of the flow's values, for the screen pushed after this one. */
    public ScreenState copyState() {
        ScreenState state = new ScreenState();
        state.mergeFrom(formState);
        return state;
    }

    /** The request to send for this form: the screen's request with the field values added. */
    public ApiRequest buildRequestParams() {
        ApiRequest request = navRequest != null ? navRequest.copy() : new ApiRequest();
        request.params.putAll(collectFieldValues());
        return request;
    }

    /** Checks every field and marks those in error. Returns whether the form is valid. */
    public boolean validateFields() {
        return new FormValidator(dataProvider).collectFieldErrors().isEmpty();
    }

    public boolean isFieldValid(FormField field) {
        return !(field.view instanceof ErrorDisplay) || ((ErrorDisplay) field.view).isValid();
    }

    public void showError(String message) {
        mainActivity.showErrorMessage(message);
    }

    public void hideError() {
    }

    // ---------------------------------------------------------------- actions and requests

    /**
     * Runs an action of this screen: a screen action pushes (or shows as a modal) the screen it names;
     * webview, openUrl and call open the page in the web page modal, in a browser, in the dialer.
     */
    @Override
    public void onAction(Action action, FormField field) {
        if (action == null || action.type == null) {
            return;
        }

        RequestBuilder requestBuilder = new RequestBuilder(dataProvider);
        // The tapped view that shows an action's progress (a call to action, an icon button, a container ...) goes with
        // the action's request (listenerRef): sendAction starts it, the navigator finishes it once the next screen is in.
        requestBuilder.getOrCreateRequest().listenerRef = new WeakReference<>(field != null && field.view instanceof ActionListener ? (ActionListener) field.view : null);
        ActionHandler preNavigationHandler = new ActionHandler(dataProvider);
        if (action.type.equals("screen")) {
            new ScreenActionHandler(action, dataProvider, requestBuilder, preNavigationHandler).execute();
        } else if (action.type.equals("modal_screen")) {
            if (action.needsValidation && !validateFields()) {
                return;
            }

            FormController modal = FieldViewHelper.loadScreenByIdentifier(mainActivity, action.value, requestBuilder.getOrCreateRequest(), responseHandler, action.data);
            if (modal != null && !preNavigationHandler.handleAction(action, modal, () -> navigator.showModalScreen(modal, modal.navRequest))) {
                navigator.showModalScreen(modal, modal.navRequest);
            }
        } else if (action.isNetworkAction()) {
            sendAction(action, requestBuilder);
        } else if (action.type.equals("webview")) {
            setTitle(action.value); // the web page modal, as a link in a text opens it
        } else if (action.type.equals("openUrl")) {
            try {
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.value)));
            } catch (ActivityNotFoundException e) {
                showError(SdkCore.sdkHelper.getLocalizedString("No app on this device opens this link."));
            }
        } else if (action.type.equals("call")) {
            try {
                mainActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action.value)));
            } catch (ActivityNotFoundException e) {
                showError(SdkCore.sdkHelper.getLocalizedString("No app on this device places calls."));
            }
        }

        if (field != null && "calendarButton".equals(field.name)) {
            addVisitToCalendar(action);
        }
        onActionCompleted(action, field);
    }

    /** A named action of the screen's own (see PhotoUploadScreen); none by default. */
    public void onCustomAction(String action) {
    }

    /** Called after onAction has run an action, with the field that triggered it; the edit_photo dialog's Edit and Remove reach the photo picker with their slot's index. */
    public void onActionCompleted(Action action, FormField field) {
        if (field == null || action.data == null || !action.data.has("index")) {
            return;
        }
        for (View view : fieldViews.values()) {
            if (view instanceof PhotoPicker) {
                ((PhotoPicker) view).onEditDialogAction(field.name, action.data.optInt("index"));
            }
        }
    }

    /** Keeps the request that an action of this screen sends. */
    public void attachRequest(ApiRequest request) {
        this.navRequest = request;
    }

    public void setResponseHandler(ApiManager responseHandler) {
        this.responseHandler = responseHandler;
    }

    /** Receives the response to a request this screen sent. */
    public void onRequestCompleted(ApiManager response) {
        setResponseHandler(response);
    }

    /** Runs the callback once the screen may be left; a plain screen may be left at once. */
    public void sendWhenReady(Runnable callback) {
        callback.run();
    }

    public boolean canPop() {
        return true;
    }

    /** The screen is done: its own action continues the flow, otherwise it goes back. */
    public void finishScreen() {
        if (screen != null && screen.action != null) {
            onAction(screen.action, null);
        } else {
            handleBack();
        }
    }

    public void handleBack() {
        navigator.popScreen(true, false, null);
    }

    /** The navigator that shows this screen as a modal, if it is one. */
    public ScreenNavigator getModalHost() {
        return navigator != null ? navigator.getParentNavigator() : null;
    }

    public void dismissModal(ScreenNavigator host) {
        if (host != null) {
            host.dismissModal();
        }
    }

    // ---------------------------------------------------------------- ScreenCallbacks

    @Override
    public Screen getScreen() {
        return screen;
    }

    /** The screen's subtitle; scheduling screens carry their time zone id in it. */
    @Override
    public String getSubtitle() {
        Object value = FieldUtils.getValue(screen, "subtitle");
        return value instanceof String ? (String) value : "";
    }

    /**
     * ScreenCallbacks' setTitle: every caller hands it the URL of a link tapped in a field's text.
     * The page opens in the navigator's web page modal (a path on the app's server resolves against
     * it, as other server paths do); the page's own links load in the same view.
     */
    @Override
    public void setTitle(String url) {
        navigator.showWebViewModal(ApiClient.resolveUrl(url), new ScreenNavigator.WebViewCallback() {
            @Override
            public void onViewCreated(View view) {
            }

            @Override
            public void onPageStart(View modalView, WebView webView, String pageUrl) {
            }

            @Override
            public void onPageDone(View modalView, WebView webView, String pageUrl) {
            }

            @Override
            public boolean shouldOverrideUrl(WebView webView, String pageUrl) {
                return false;
            }
        });
    }

    @Override
    public boolean onKey(TdFieldView view, KeyEvent event) {
        return false;
    }

    @Override
    public void onFocus(TdFieldView view) {
        firstResponder = view;
    }

    @Override
    public void onFieldChanged(String fieldName, FormField field) {
    }

    /** Applies the field states that the event selects (see ActionEventFilter). */
    @Override
    public void handleActionEvent(FieldActionEvent event, List<FieldActionEventState> eventStatesList) {
        new ActionEventFilter(this).handleActionEvent(event, eventStatesList);
    }

    /** Applies field states to the field views that carry their tags. */
    @Override
    public void handleStates(List<FieldState> states) {
        createStateHandlersProvider().handleStates(states);
    }

    /** A dropdown's picked option gives its field a new score: the field rules are checked again, and its conditional groups follow the answer. */
    public void onDropdownItemSelected(View host, String text, int position) {
        applyFieldRules();
        showConditionals(((FormFieldView) host).getField(), ((FormFieldView) host).getFieldValue());
    }

    /** Each conditional group of the answered field shows under it while the answer is the group's value, and goes when it changes. */
    private void showConditionals(FormField answered, Object answer) {
        for (Conditional conditional : screen.conditionals) {
            if (!answered.name.equals(conditional.fieldName)) {
                continue;
            }
            boolean show = answer != null && answer.equals(conditional.value);
            FormField after = answered;
            for (FormField field : conditional.fields) {
                if (show && !screen.fields.contains(field)) {
                    addField(field, after);
                } else if (!show && screen.fields.contains(field)) {
                    removeField(field.name);
                }
                after = field;
            }
        }
    }

    public void onDatePickerClosed() {
    }

    // ---------------------------------------------------------------- navigation lifecycle (called by ScreenNavigator)

    /** The screen became the top screen (its view is tracked); event tells why, data holds the other controller. Its title goes in the bar. */
    public void onScreenEntered(ScreenEvent event, HashMap<UpdateSource, Object> data) {
        if (screen != null) {
            SdkCore.sdkHelper.trackScreen(screen.name);
        }
        if (screen != null && navigator != null) {
            navigator.titleText.setText(screen.title);
        }
    }

    public void onScreenExited() {
    }

    /** The screen is shown again, for example once a modal above it is gone. */
    public void onScreenShown() {
    }

    public void onPauseScreen() {
    }

    public void onResumeScreen() {
    }

    public void onCovered() {
    }

    public void beginShow() {
    }

    public void prepareEntrance() {
    }

    public void onTransitionDone() {
    }

    public void onForwardProgress(float percent) {
    }

    public void onBackProgress(float percent) {
    }

    /** The host activity paused. */
    public void onHostPause() {
        onPauseScreen();
    }

    /** The host activity resumed. */
    public void onHostResume() {
        onResumeScreen();
    }

    public void releaseChildViews() {
    }

    public void applyFonts() {
    }

    public void onMenuClosed() {
    }

    /** A touch on the screen's logo (see BlockingViewController); nothing by default. */
    public void handleLogoTouch(MotionEvent event) {
    }

    /** The views that slide in and out when this screen is pushed or popped. */
    public ArrayList<View> getAnimViews() {
        ArrayList<View> views = new ArrayList<>();
        addVisibleChildren(contentLayout, views);
        addVisibleChildren(footerLayer, views);
        return views;
    }

    private static void addVisibleChildren(ViewGroup group, ArrayList<View> views) {
        if (group == null) {
            return;
        }

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                views.add(child);
            }
        }
    }

    // ---------------------------------------------------------------- nav bar

    /** Screens that show the menu button: the home screens. */
    public boolean hasMenuIcon() {
        return screen != null && screen.params.contains("TDScreenOptionIsHome");
    }

    public boolean hasOverlayBar() {
        return screen != null && screen.params.contains("TDScreenOptionNavBarOverlay");
    }

    public float getOverlayAlpha() {
        return hasOverlayBar() ? 1.0F : 0.0F;
    }

    // ---------------------------------------------------------------- biometrics

    /** Enrols the user in biometric sign-in; the outcome arrives in onBiometricSetupResult. */
    public void startBiometricSetup() {
        mainActivity.biometricManager.authenticate(new BiometricService.AuthCallback() {
            @Override
            public void onResult(boolean success, int errorCode) {
                onBiometricSetupResult(success, errorCode);
            }
        });
    }

    public void onBiometricSetupResult(boolean isChecked, Integer requestCode) {
    }

    /** The biometric prompt of this screen answered; the flow goes on. */
    public void onBiometricsResult(boolean isBiometricEnabled, int code) {
        finishScreen();
    }

    // ---------------------------------------------------------------- location (LocationPermissions)

    public void onLocationPermissionGranted() {
    }

    public void onLocationPermissionDenied() {
    }

    public void onLocationUpdated(Location location) {
    }

    public String getLocationAlertTitle() {
        return SdkCore.sdkHelper.getLocalizedString("Location Services");
    }

    public String getLocationAlertMessage() {
        return SdkCore.sdkHelper.getLocalizedString("Allow access to your location to continue.");
    }

    // ---------------------------------------------------------------- attachments and speech

    /** The photo/file picker of a screen that offers one (made when the screen loads). */
    public AttachmentPicker attachmentPicker;

    /** The composer's mic was tapped while offline: speech input needs a connection. */
    @Override
    public void onMicUnavailable() {
        showError(SdkCore.sdkHelper.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again."));
    }

    // ---------------------------------------------------------------- field states

    /** What applies field states to this screen's views: by default its field views, with the default handlers. */
    public StateHandler createStateHandlersProvider() {
        return new PropertyApplier(() -> new HashSet<>(fieldViews.values()), createDefaultStateHandlersProvider());
    }

    /** The handlers of each kind of field property (visibility, text, enabled ...). */
    public PropertyHandlerProvider createDefaultStateHandlersProvider() {
        return DefaultPropertyHandlerProvider.Companion.createDefault();
    }

    // ---------------------------------------------------------------- network actions

    /**
     * Sends the form for a url action: validates it when the action asks, then posts the screen's
     * request with the field values and the request params to the action's URL off the main
     * thread. The answer's first screen is pushed (a new version of this screen replaces it); a
     * failed request shows the server's error.
     */
    public void sendAction(Action action, RequestBuilder requestBuilder) {
        if (action.needsValidation && !validateFields()) {
            return;
        }

        ApiRequest request = requestBuilder.getOrCreateRequest();
        if (request.listenerRef.get() != null) {
            request.listenerRef.get().onStart();
        }
        requestBuilder.addRequestParams(request);
        formState.values.putAll(collectFieldValues());
        // The screen's own request rules (buildRequestParams) have the last word on what is sent.
        HashMap<String, Object> params = new HashMap<>(buildRequestParams().params);
        postInBackground(action.value, params, result -> onActionAnswer(result, request));
    }

    /** Posts params to url off the main thread; the call's result comes to onResult on the main thread. */
    protected void postInBackground(String url, HashMap<String, Object> params, java.util.function.Consumer<Pair<Boolean, ?>> onResult) {
        new Thread(() -> {
            Pair<Boolean, ?> result = SdkCore.httpClient.makeApiCall(ApiClient.HttpMethod.POST, url, params, false);
            mainActivity.runOnUiThread(() -> onResult.accept(result));
        }).start();
    }

    /** The error of a failed call: the server's, or one made from what it answered. */
    protected static ApiError errorOf(Pair<Boolean, ?> result) {
        return result.second instanceof ApiError ? (ApiError) result.second : new ApiError(500, ApiClient.extractErrorMessage(result));
    }

    private void onActionAnswer(Pair<Boolean, ?> result, ApiRequest request) {
        ActionListener progress = request.listenerRef.get();
        if (Boolean.TRUE.equals(result.first) && result.second instanceof FileExtensions) {
            finishProgress(progress);
            openFile((FileExtensions) result.second);
            return;
        }

        if (!Boolean.TRUE.equals(result.first) || !(result.second instanceof JSONObject)) {
            finishProgress(progress);
            showError(errorOf(result).message);
            return;
        }

        if (((JSONObject) result.second).has("authentication")) {
            finishProgress(progress);
            // a login reply starts the session
            mainActivity.onLoggedIn((JSONObject) result.second);
            return;
        }
        ApiManager response = new ApiManager(mainActivity, (JSONObject) result.second);
        onRequestCompleted(response);
        if (!response.screens.isEmpty()) {
            Screen next = response.screens.get(0);
            if (next.name.equals(screen.name)) {
                // a new version of this screen: it (and any screen of the answer on the stack) is replaced in place
                SdkCore.analytics.saveScreens(response.screens);
                navigator.refreshScreens(new ArrayList<>(response.screens), this, null, ScreenEvent.REFRESH_STACK);
                finishProgress(progress);
                return;
            }
            FormController controller = mainActivity.screenFactory.create(next.osController);
            controller.screen = next;
            controller.attachRequest(request);
            navigator.pushScreenWithCallback(controller, true, null, null);
            // once pushed: a screen may look at the stack when it gets its reply (PushAlertScreen)
            controller.setResponseHandler(response);
        } else {
            finishProgress(progress);
        }
    }

    /** Opens a file the server sent (ApiClient saved it in the download folder) in an app that shows its type. */
    public void openFile(FileExtensions download) {
        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", download.file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, download.contentType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mainActivity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            showError(SdkCore.sdkHelper.getLocalizedString("No app on this device opens this file."));
        }
    }

    // ---------------------------------------------------------------- calendar

    /** The calendar button of a scheduled visit: the visit (the action's data) goes into the device's calendar. */
    public void addVisitToCalendar(Action action) {
        CalendarEventHelper calendar = new CalendarEventHelper();
        calendar.start(this, action, () -> calendar.addVisitToCalendar(action.data));
    }

    /** Shows the month calendar (DatePickerFragment); the day picked there becomes the field's date and text. */
    private void pickDate(TdFieldView view) {
        DateFieldContract container = (DateFieldContract) view.getFormContainer();
        mainActivity.getSupportFragmentManager().setFragmentResultListener(DatePickerFragment.RESULT_KEY, mainActivity, (key, result) -> {
            container.setSelectedDate(new Date(result.getLong(DatePickerFragment.RESULT_TIME)));
            view.setTextValue(view.getFieldValue());
        });
        new DatePickerFragment().show(mainActivity.getSupportFragmentManager(), DatePickerFragment.RESULT_KEY);
    }

    /** Shows the platform time picker (as DateTimeFieldView does); the time picked becomes the field's text in the tree's "hh:mm a". */
    private void pickTime(TdFieldView view) {
        LocalTime now = LocalTime.now();
        new TimePickerDialog(mainActivity, (picker, hour, minute) -> view.setTextValue(new LocalTime(hour, minute).toString("hh:mm a")),
                now.getHourOfDay(), now.getMinuteOfHour(), DateFormat.is24HourFormat(mainActivity)).show();
    }

    /** Ends the tapped view's progress where no screen is pushed (the navigator ends it after a push). */
    private static void finishProgress(ActionListener progress) {
        if (progress != null) {
            progress.onFinish();
        }
    }

    /**
     * Shows each field that has rules only while they hold (FieldRuleEvaluator: its questions' scores against the rule).
     * Every field's view exists here, shown or hidden, so the screen's fields are both the evaluator's lists.
     */
    public void applyFieldRules() {
        FieldRuleEvaluator rules = new FieldRuleEvaluator(screen.fields, screen.fields);
        for (FormField field : screen.fields) {
            if (!field.rules.isEmpty() && field.view != null) {
                field.view.setVisibility(rules.isFieldSatisfied(field.name) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
