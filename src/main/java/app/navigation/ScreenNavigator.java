/*
 * Keeps a stack of screen controllers inside one inflated navigator view, made of a nav bar, a
 * screen container, a modal container and a scrim. It moves between screens with staggered
 * per-view slides driven by transitionPercent, where 100 shows the top screen and 0 the one below.
 * Pushes, button pops and edge swipes first tag the moving views with percent windows, then update
 * every view, the header and the backgrounds from that one number. Modal screens run in a child
 * navigator whose parentNavigator points back here, so modal, theme and focus calls recurse along
 * that chain.
 */
package app.navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MembersSdk;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TdFieldView;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.TDImageButton;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import analytics.MapFactory;
import analytics.ScreenEvent;
import analytics.UpdateSource;

import app.api.ApiRequest;
import app.api.ScreenState;
import app.chat.liveagent.LiveAgentChatScreen;
import app.forms.AccessibilityActions;
import app.refresh.PullRefreshLayout;
import app.resources.Anims;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;
import app.resources.LayoutIds;
import app.resources.Strings;
import app.screens.BiometricsViewController;
import app.screens.ClosableChatScreen;
import app.screens.ContainerScreen;
import app.screens.DetailScreen;
import app.screens.ListScreen;
import app.screens.MessageRoomScreen;
import app.screens.VideoVisitScreen;
import app.screens.WebFormScreen;
import app.ui.AccessibilityGuard;
import app.ui.ActionListener;
import app.ui.ColorUtils;
import app.ui.TdLog;
import app.ui.FontStyles;
import app.ui.OAuthWebView;
import app.ui.VelocityTracker;

/**
 * Receives velocity-sample callbacks through VelocityTracker.Listener; onSample prunes the shared
 * sample list that the drawer swipe feeds.
 */
public final class ScreenNavigator implements VelocityTracker.Listener {
    public View swipeArea;
    /**
     * Nav bar margins read from resources by loadDimensions and copied into each screen's
     * leftMargin and rightMargin by configureScreenBar.
     */
    private int edgeMargin;
    private int innerMargin;
    /**
     * Negative pixel offset, since loadDimensions negates the resource value. configureScreenBar
     * stores it as the translation of buttons a screen does not show, and close buttons use its
     * negation; pushLayoutValues turns both into a visibility fraction of 0.
     */
    private int hiddenOffset;
    /**
     * Width of the left edge strip; a drawer drag that starts inside it with the drawer closed has
     * this width subtracted from its drag value.
     */
    private int swipeThreshold;
    /**
     * Drawer width; on a slow release the drawer closes when the negated menu offset exceeds half
     * of it.
     */
    private float swipeDistance;
    private float touchDownX;
    public boolean transitioning;
    private boolean gestureActive;
    /**
     * Slide distance from resources rather than the measured width; every horizontal and vertical
     * slide in the transitions moves views this far.
     */
    private float screenWidth;
    /**
     * Views of the screen leaving during a transition; layoutExitViews tags them with their
     * percent windows.
     */
    ArrayList<View> toAnimViews;
    /**
     * Views of the screen coming into view during a transition; layoutEnterViews tags them, and
     * finishPush puts them back in place at the end of a push.
     */
    ArrayList<View> fromAnimViews;
    /**
     * Full transition length in milliseconds, set by updateTransitionDuration; partial pops and
     * returns scale it by the share of percent left to travel.
     */
    long transitionDuration;
    /**
     * Total stagger units for the current transition, computed from both view counts;
     * layoutEnterViews and layoutExitViews divide their step and span sizes by it.
     */
    private int animationSteps;
    private int maxContentHeight;
    /**
     * Written by layoutExitViews: animStart is where entering windows begin, as a fraction of the
     * transition, and animSpan is the percent at which the last leaving view finishes.
     */
    private float animStart;
    private float animSpan;
    /**
     * Set once the previous screen's content has been faded out during a forward transition, so
     * that is done only once per push; pushScreenWithCallback resets it.
     */
    private boolean fadedPrevious;
    /**
     * Last velocity reported by VelocityTracker during a drawer drag; a magnitude above 10 picks
     * open or close by its sign on release.
     */
    private float swipeVelocity;
    private ValueAnimator titleAnimator;
    /**
     * Spacer weight last applied by updateHeader; pushLayoutValues reports 1 minus it.
     */
    private float contentWeight;
    /**
     * Navigator that shows this one as its modal; null on the root navigator. The drawer's scroll
     * view is only handed over when this is null.
     */
    private ScreenNavigator parentNavigator;
    public OAuthWebView eventHandler;
    /**
     * Passed to VelocityTracker as the listener for sample callbacks.
     */
    private ScreenNavigator self = this;
    /**
     * Controller shown in the modal container, or a bare placeholder for a web-view modal; null
     * when no modal is up. While set, back swipes and drawer swipes are refused.
     */
    public FormController modalScreen;
    /**
     * Screens bottom to top; their page views sit in screenContainer in the same order, which the
     * pop code relies on when it removes the child at index size minus one.
     */
    public Stack<FormController> screenStack = new Stack<>();
    /**
     * Transition position from 0 to 100; it rests at 100 while idle, so single-screen updates see
     * the top screen fully shown.
     */
    float transitionPercent = 100.0F;
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public boolean layoutLocked = false;
    /**
     * Recent touch samples used to compute swipe velocity; pruned through onSample.
     */
    private LinkedList<VelocityTracker> velocitySamples = new LinkedList<>();
    /**
     * Entering and leaving views plus any containers added by transferTags; rebuilt by
     * prepareTransitionViews and walked on every frame.
     */
    private ArrayList<View> allAnimViews = new ArrayList<>();
    /**
     * Field values of popped screens keyed by screen name, stored only for screens carrying the
     * save-field-values option.
     */
    public HashMap<String, HashMap> savedFieldValues = new HashMap<>();
    /**
     * Four values sent to the view handler by pushLayoutValues: nesting depth, 1 minus spacer
     * weight, and two button visibility fractions, each clamped to 0..1.
     */
    private float[] barValues = new float[4];
    /**
     * Last reported values; starting at -1 makes the first comparison count as a change unless a
     * value really is -1.
     */
    private float lastBackTranslation = -1.0F;
    private float lastHomeTranslation = -1.0F;
    private float lastCloseTranslation = -1.0F;
    private float lastOverlayAlpha = -1.0F;
    /**
     * savedBackParams and backButtonCopy are written by cacheBackButtonParams and read back by
     * restoreBackButton.
     */
    private RelativeLayout.LayoutParams savedBackParams;
    private TDImageButton backButtonCopy;
    public BaseActivity hostActivity;
    private MainActivity activity;
    public String instanceTag;
    private View rootView;
    private RelativeLayout pageLayout;
    private FrameLayout screenContainer;
    FrameLayout modalContainer;
    View scrim;
    private RelativeLayout navBar;
    public ImageView navBackground;
    private TDImageButton menuButton;
    private TDImageButton backButton;
    private TDImageButton closeButton;
    private TDImageButton closeButtonAlt;
    private View titleSpacer;
    private LinearLayout titleBar;
    public ImageView logoImage;
    public TextView titleText;
    private ImageView menuIcon;
    private NavBarOverlayLayout overlayBar;

    /**
     * Inflates the navigator layout into the parent, looks up every bar and container view, and
     * wires the scrim, menu, back, close and key handlers. The activity field is set only for a
     * MainActivity host; the menu, back and swipe handlers use it directly.
     */
    public ScreenNavigator(BaseActivity host, ViewGroup parent) {
        if (host instanceof MainActivity) {
            this.activity = (MainActivity) host;
        }

        this.hostActivity = host;
        this.instanceTag = Integer.toHexString(this.hashCode());
        // Inflated without attaching so all lookups finish first; the view is added to parent near
        // the end of the constructor.
        this.rootView = host.getLayoutInflater().inflate(LayoutIds.navigator, parent, false);
        this.pageLayout = (RelativeLayout) this.rootView.findViewById(Ids.page_layout);
        if (SdkCore.isFirstLaunch) {
            this.pageLayout.setContentDescription(host.getResources().getString(Strings.page_description));
        }

        this.screenContainer = (FrameLayout) this.rootView.findViewById(Ids.screen_container);
        this.modalContainer = (FrameLayout) this.rootView.findViewById(Ids.modal_container);
        this.scrim = this.rootView.findViewById(Ids.scrim);
        // The scrim consumes every touch and has an empty click handler, so while it is visible
        // nothing underneath reacts to taps.
        this.scrim.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        this.scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.scrim.setImportantForAccessibility(2);
        this.scrim.setFocusable(false);
        this.navBar = (RelativeLayout) this.rootView.findViewById(Ids.nav_bar);
        // In test mode the bar is collapsed to zero height and hidden; updateScreenMargins also
        // stops before setting a top margin then.
        if (MembersSdk.isTestMode()) {
            this.navBar.getLayoutParams().height = 0;
            this.navBar.setVisibility(View.GONE);
        }

        if (SdkCore.isFirstLaunch) {
            this.navBar.setContentDescription(host.getString(Strings.nav_bar_description));
        }

        this.navBackground = (ImageView) this.rootView.findViewById(Ids.nav_background);
        this.menuButton = (TDImageButton) this.rootView.findViewById(Ids.menu_button);
        this.backButton = (TDImageButton) this.rootView.findViewById(Ids.back_button);
        this.closeButton = (TDImageButton) this.rootView.findViewById(Ids.close_button);
        this.closeButtonAlt = (TDImageButton) this.rootView.findViewById(Ids.close_button_alt);
        this.titleSpacer = this.rootView.findViewById(Ids.title_spacer);
        this.titleBar = (LinearLayout) this.rootView.findViewById(Ids.title_bar);
        this.logoImage = (ImageView) this.rootView.findViewById(Ids.logo_image);
        this.titleText = (TextView) this.rootView.findViewById(Ids.title_text);
        this.menuIcon = (ImageView) this.rootView.findViewById(Ids.menu_icon);
        this.overlayBar = (NavBarOverlayLayout) this.rootView.findViewById(Ids.nav_overlay);
        if (Build.VERSION.SDK_INT >= 21) {
            this.titleText.setLetterSpacing(FieldUtils.letterSpacingFor(host));
        }

        parent.addView(this.rootView);
        this.setupSwipeTouch();
        this.loadDimensions();
        View button;
        // With SdkCore.isFirstLaunch set, bar buttons get fixed identifier-like descriptions;
        // otherwise they get localized spoken sentences, and the menu button also gets an
        // AccessibilityGuard delegate. The assignment inside the condition only feeds the null
        // check, so both branches leave button pointing at the menu button.
        if (SdkCore.isFirstLaunch && (button = this.menuButton) != null) {
            button.setContentDescription("_button_menu");
        } else {
            button = this.menuButton;
            if (button != null) {
                button.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Menu Button. Double tap to open menu."));
                this.menuButton.setAccessibilityDelegate(new AccessibilityGuard());
            }
        }

        // On tablets the menu button is hidden. On phones a tap toggles the drawer unless it is
        // locked, and refreshNavigation runs only when openMenu reports that it opened.
        if (!FieldUtils.isTablet()) {
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ScreenNavigator.this.activity.drawer.isLocked()) {
                        if (ScreenNavigator.this.activity.drawer.isMenuOpened()) {
                            ScreenNavigator.this.activity.drawer.closeMenu(null);
                        } else if (ScreenNavigator.this.activity.drawer.openMenu()) {
                            ScreenNavigator.this.activity.refreshNavigation();
                        }
                    }
                }
            });
        } else {
            this.menuButton.setVisibility(View.GONE);
        }

        if (SdkCore.isFirstLaunch && (button = this.backButton) != null) {
            button.setContentDescription("_button_back");
        } else {
            button = this.backButton;
            if (button != null) {
                button.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Back Button. Double tap to go back. Double tap and hold to return to start."));
            }
        }

        // Ignored while a blocking dialog shows or the top screen refuses to pop. A pending back
        // action is flushed first. On tablets, or once the tip was seen, one screen is popped;
        // otherwise the tip alert appears and its button does the pop. With one screen the check
        // passes but popScreen returns at once.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FieldUtils.hasBlockingDialog(ScreenNavigator.this.activity)) {
                    if (ScreenNavigator.this.screenStack.size() <= 1 || ScreenNavigator.this.screenStack.peek().canPop()) {
                        if (ScreenNavigator.this.activity.backPending) {
                            ScreenNavigator.this.activity.flushBack();
                        }

                        if (FieldUtils.isTablet() || SdkCore.getBooleanPref("pref_alert_view", false)) {
                            ScreenNavigator.this.popScreen(true, false, null);
                        } else {
                            ScreenNavigator.this.showTipAlert();
                        }
                    }
                }
            }
        });
        // Flushes a pending back action, then offers the start-over dialog; returning its result
        // marks the long press consumed only when the dialog was shown.
        this.backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (ScreenNavigator.this.activity.backPending) {
                    ScreenNavigator.this.activity.flushBack();
                }

                return ScreenNavigator.this.showStartOverDialog();
            }
        });
        if (SdkCore.isFirstLaunch) {
            this.closeButton.setContentDescription("_button_close");
            this.closeButtonAlt.setContentDescription("_button_close_type_2");
        } else {
            String description = SdkCore.sdkHelper.getLocalizedString("Close Button. Double tap to dismiss current screen.");
            this.closeButton.setContentDescription(description);
            this.closeButtonAlt.setContentDescription(description);
        }

        // Both close buttons share one listener, and all four bar buttons share the key handler so
        // keyboard focus can skip the screen container.
        View.OnClickListener closeListener = view -> this.onCloseButtonTapped(host, view);
        this.closeButton.setOnClickListener(closeListener);
        this.closeButtonAlt.setOnClickListener(closeListener);
        View.OnKeyListener keyListener = (view, keyCode, event) -> onTabKeyFocus(view, keyCode, event);
        this.menuButton.setOnKeyListener(keyListener);
        this.closeButton.setOnKeyListener(keyListener);
        this.closeButtonAlt.setOnKeyListener(keyListener);
        this.backButton.setOnKeyListener(keyListener);
    }

    /**
     * Only values that are TdFieldView instances change; other views in the map keep their focus
     * state. Used to keep a covered screen's fields out of focus and to give them back on return.
     */
    final void setViewsFocusable(HashMap<String, View> views, boolean focusable) {
        for (Map.Entry<String, View> entry : views.entrySet()) {
            if (entry.getValue() instanceof TdFieldView) {
                entry.getValue().setFocusable(focusable);
                entry.getValue().setFocusableInTouchMode(focusable);
            }
        }
    }

    /**
     * Must run after layoutExitViews and layoutEnterViews: transferTags reads the tags those set
     * and may extend fromAnimViews or toAnimViews, and only then are both lists copied into
     * allAnimViews, entering views first.
     */
    final void prepareTransitionViews(FormController top, FormController previous) {
        this.allAnimViews.clear();
        if (previous instanceof ContainerScreen) {
            this.transferTags(previous.contentLayout, ((ContainerScreen) previous).container);
        }

        if (top instanceof ContainerScreen) {
            this.transferTags(top.contentLayout, ((ContainerScreen) top).container);
        }

        this.allAnimViews.addAll(this.fromAnimViews);
        this.allAnimViews.addAll(this.toAnimViews);
    }

    private void closeParentModal() {
        this.parentNavigator.dismissModal();
    }

    /**
     * Three outcomes: inside a modal, the top screen is asked through sendWhenReady to close the
     * parent's modal; on tablets the host activity finishes with the close animation; otherwise
     * the host handles it as a back press.
     */
    private void onCloseButtonTapped(BaseActivity host, View view) {
        TdLog.infoChunked(this, " " + this.instanceTag + " close button tapped");
        ScreenNavigator parent = this.parentNavigator;
        if (parent != null && parent.hasModal()) {
            if (this.screenStack.size() > 0 && this.screenStack.peek() != null) {
                this.screenStack.peek().sendWhenReady(() -> this.closeParentModal());
            }
        } else if (FieldUtils.isTablet()) {
            host.finish();
            host.overridePendingTransition(Anims.close_enter, Anims.close_exit);
        } else {
            host.onBackPressed();
        }
    }

    /**
     * A no-op click listener makes the modal container clickable, so taps on its empty area stop
     * there; passing false removes it. hideModalScreen clears it when a screen reader is on.
     */
    final void setScrimClickable(boolean clickable) {
        if (clickable) {
            this.modalContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            this.modalContainer.setOnClickListener(null);
        }
    }

    // Moves focus past the screen container when tabbing out of a nav bar button.
    private static boolean onTabKeyFocus(View view, int keyCode, KeyEvent event) {
        // Only an unmodified key-down of this one key code is handled. If the next forward focus
        // target is the screen container itself, focus goes to the view found by searching
        // downwards and the event is consumed; otherwise false lets normal handling go on.
        if (event.hasNoModifiers() && event.getAction() == 0 && keyCode == 61) {
            View next = view.focusSearch(2);
            if (next != null && next.getId() == Ids.screen_container) {
                View below = view.focusSearch(130);
                if (below != null) {
                    below.requestFocus();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Makes one bar button focusable: the first of menu, back, close and alternate close whose
     * stored translation for this screen is zero. The other three lose focusability. If none is at
     * zero, nothing changes. Focus state is written only when it differs from the wanted one.
     */
    private void updateFocusability(FormController screen) {
        if (screen.menuX == 0.0F) {
            if (!this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(true);
            }

            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }

            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }

            if (this.closeButtonAlt.isFocusable()) {
                this.closeButtonAlt.setFocusable(false);
            }
        } else if (screen.backX == 0.0F) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }

            if (!this.backButton.isFocusable()) {
                this.backButton.setFocusable(true);
            }

            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }

            if (this.closeButtonAlt.isFocusable()) {
                this.closeButtonAlt.setFocusable(false);
            }
        } else if (screen.closeX == 0.0F) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }

            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }

            if (!this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(true);
            }

            if (this.closeButtonAlt.isFocusable()) {
                this.closeButtonAlt.setFocusable(false);
            }
        } else if (screen.closeAltX == 0.0F) {
            if (this.menuButton.isFocusable()) {
                this.menuButton.setFocusable(false);
            }

            if (this.backButton.isFocusable()) {
                this.backButton.setFocusable(false);
            }

            if (this.closeButton.isFocusable()) {
                this.closeButton.setFocusable(false);
            }

            if (!this.closeButtonAlt.isFocusable()) {
                this.closeButtonAlt.setFocusable(true);
            }
        }
    }

    /**
     * Video screens never go on the stack. The page is taken out of focus and accessibility, then
     * the screen becomes the host's videoScreen and is entered with the current top as source. An
     * existing video screen is left first only when it is not active; when it is active the new
     * screen is not entered at all.
     */
    private void launchVideoRoom(FormController screen, ActionListener listener) {
        if (this.screenStack.size() > 0) {
            Screen previous = this.screenStack.get(this.screenStack.size() - 1).screen;
            // When the screen beneath carries the dismiss-on-transition option, open dialogs are
            // dismissed before the video screen appears.
            if (previous != null && previous.params.contains("TDScreenOptionDismissDialogOnTransition")) {
                this.activity.dismissDialogs();
            }
        }

        VideoVisitScreen videoScreen = (VideoVisitScreen) screen;
        videoScreen.mainActivity = this.activity;
        videoScreen.navigator = this;
        videoScreen.currentOverlay = listener;
        this.getPageLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.getPageLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        HashMap eventData = MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, this.screenStack.peek());
        BaseActivity host = this.hostActivity;
        VideoVisitScreen current = host.videoScreen;
        if (current != null) {
            if (!current.videoActive) {
                current.leaveVideoRoom(new Runnable() {
                    @Override
                    public void run() {
                        ScreenNavigator.this.hostActivity.videoScreen = videoScreen;
                        screen.onScreenEntered(ScreenEvent.LAUNCH_VIDEO_ROOM, eventData);
                    }
                });
            }
        } else {
            host.videoScreen = videoScreen;
            screen.onScreenEntered(ScreenEvent.LAUNCH_VIDEO_ROOM, eventData);
        }
    }

    /**
     * Reports bar state to the SDK view handler only when at least one value moved since the last
     * call. Button values turn translation into a 0..1 fraction: with hiddenOffset -40, a back
     * translation of -20 gives 1 - 0.5 = 0.5 and 0 gives 1; a close translation of 40 gives 40 /
     * -40 + 1 = 0. Nesting depth is compared with and stored in the static
     * SdkCore.cachedFontScale.
     */
    private void pushLayoutValues() {
        if (MembersSdk.getViewHandler() == null) {
            return;
        }

        float depth = (float) this.getNestingDepth(0);
        boolean changed = false;
        if (depth != SdkCore.cachedFontScale) {
            SdkCore.cachedFontScale = depth;
            this.barValues[0] = depth;
            changed = true;
        }

        float weight = this.contentWeight;
        if (weight != this.lastOverlayAlpha) {
            this.lastOverlayAlpha = weight;
            this.barValues[1] = 1.0F - weight;
            changed = true;
        }

        if (this.backButton.getTranslationX() != this.lastBackTranslation) {
            this.lastBackTranslation = this.backButton.getTranslationX();
            this.barValues[2] = 1.0F - this.lastBackTranslation / this.hiddenOffset;
            changed = true;
        }

        if (this.closeButton.getTranslationX() != this.lastHomeTranslation) {
            this.lastHomeTranslation = this.closeButton.getTranslationX();
            this.barValues[3] = this.lastHomeTranslation / this.hiddenOffset + 1.0F;
            changed = true;
        }

        if (this.closeButtonAlt.getTranslationX() != this.lastCloseTranslation) {
            this.lastCloseTranslation = this.closeButtonAlt.getTranslationX();
            this.barValues[3] = this.lastCloseTranslation / this.hiddenOffset + 1.0F;
            changed = true;
        }

        // Clamping runs only on a change, so a nesting depth of 2 or more is sent as 1.
        if (changed) {
            for (int i = 0; i < this.barValues.length; i++) {
                if (this.barValues[i] > 1.0F) {
                    this.barValues[i] = 1.0F;
                } else if (this.barValues[i] < 0.0F) {
                    this.barValues[i] = 0.0F;
                }
            }

            MembersSdk.getViewHandler().onViewLayout(SdkCore.activeView, this.barValues);
        }
    }

    /**
     * A running refresh is stopped first. Passing false always disables pull-to-refresh; passing
     * true enables it only for screens with the pull-to-refresh option and otherwise leaves it as
     * it was.
     */
    private void setPullToRefresh(FormController screen, boolean enabled) {
        PullRefreshLayout refreshLayout = screen.refreshLayout;
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                screen.refreshLayout.setRefreshing(false);
            }

            if (!enabled) {
                screen.refreshLayout.setRefreshEnabled(false);
            } else {
                Screen data = screen.screen;
                if (data != null && data.params.contains("TDScreenOptionPullToRefresh")) {
                    screen.refreshLayout.setRefreshEnabled(true);
                }
            }
        }
    }

    /**
     * Used when the modal is a web-view modal with no child navigator: restyles the modal header
     * texts and rescales the header height with the activity's scaling.
     */
    private void applyFonts() {
        TextStyle.setFont((TextView) this.modalContainer.findViewById(Ids.modal_heading), FontStyles.fieldHeaderFont().inMedium());
        TextStyle.setFont((TextView) this.modalContainer.findViewById(Ids.modal_subheading), FontStyles.regularBodyFont().inMedium());
        TextStyle.setFont((TextView) this.modalContainer.findViewById(Ids.modal_title), FontStyles.regularBodyFont().inMedium());
        View header = this.modalContainer.findViewById(Ids.modal_header);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = this.activity.scaledPx(Dimens.modal_header_height);
        header.setLayoutParams(params);
    }

    // Copies the animation tag of a tagged child of the group onto the given view and tracks it alongside.
    private void transferTags(ViewGroup group, View view) {
        // At most one tag is copied: both tagged branches return after the first matching child,
        // and the view joins the same list as that child so it follows the same percent window.
        if (view != null && group != null && group.getChildCount() != 0) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && this.fromAnimViews.contains(child) || this.toAnimViews.contains(child)) {
                    view.setTag(tag);
                    if (this.fromAnimViews.contains(child)) {
                        this.fromAnimViews.add(view);
                        return;
                    }

                    if (this.toAnimViews.contains(child)) {
                        this.toAnimViews.add(view);
                    }

                    return;
                }
            }
        }
    }

    /**
     * The tip's button marks the alert as seen both in the activity and in the saved preference,
     * so later back taps pop directly, and then pops the screen the tap was meant to pop.
     */
    private void showTipAlert() {
        ArrayList<FormField> buttons = new ArrayList<>();
        FormField okButton = new FormField();
        okButton.title = SdkCore.sdkHelper.getLocalizedString("Okay");
        // The button takes the top screen's bar colour name, falling back to a fixed name when
        // that is empty or white.
        okButton.color = this.screenStack.peek().screen.barColor;
        if (okButton.color.isEmpty() || okButton.color.equals("white")) {
            okButton.color = "lightBlue";
        }

        okButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                ScreenNavigator.this.activity.setAlertSeen(true);
                SdkCore.setBooleanPref("pref_alert_view", true);
                ScreenNavigator.this.popScreen(true, false, null);
            }
        };
        buttons.add(okButton);
        String title = SdkCore.sdkHelper.getLocalizedString("Hold down the back button to start over");
        String heading = SdkCore.sdkHelper.getLocalizedString("HERE'S A TIP");
        String message = SdkCore.sdkHelper.getLocalizedString("It's just that simple.");
        this.activity.showAlert(title, heading, message, null, buttons, false, null);
    }

    /**
     * Rereads dimensions and rescales every bar element with the activity's scaling, then rebuilds
     * the top screen's bar positions and the header. Needs a MainActivity host and a non-empty
     * stack.
     */
    private void relayoutChrome() {
        this.loadDimensions();
        ViewGroup.LayoutParams barParams = this.navBar.getLayoutParams();
        barParams.height = this.activity.scaledPx(Dimens.nav_bar_height);
        this.navBar.setLayoutParams(barParams);
        this.titleBar.setTranslationY((float) this.activity.scaledPx(Dimens.title_bar_offset));
        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) this.titleBar.getLayoutParams();
        titleParams.height = this.activity.scaledPx(Dimens.title_bar_height);
        this.titleBar.setLayoutParams(titleParams);
        ViewGroup.LayoutParams backgroundParams = this.navBackground.getLayoutParams();
        backgroundParams.height = this.activity.scaledPx(Dimens.nav_background_height);
        this.navBackground.setLayoutParams(backgroundParams);
        ViewGroup.LayoutParams swipeParams = this.swipeArea.getLayoutParams();
        swipeParams.width = this.activity.scaledPx(Dimens.swipe_area_width);
        this.swipeArea.setLayoutParams(swipeParams);
        this.backButton.setImageResource(Drawables.ic_back);
        ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams) this.backButton.getLayoutParams();
        backParams.leftMargin = this.activity.scaledPx(Dimens.nav_button_margin);
        backParams.topMargin = this.activity.scaledPx(Dimens.nav_button_top_margin);
        this.backButton.setLayoutParams(backParams);
        this.closeButton.setImageResource(Drawables.ic_close);
        ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) this.closeButton.getLayoutParams();
        closeParams.rightMargin = this.activity.scaledPx(Dimens.nav_button_margin);
        closeParams.topMargin = this.activity.scaledPx(Dimens.nav_button_top_margin);
        this.closeButton.setLayoutParams(closeParams);
        this.closeButtonAlt.setImageResource(Drawables.ic_close_alt);
        ViewGroup.MarginLayoutParams closeAltParams = (ViewGroup.MarginLayoutParams) this.closeButtonAlt.getLayoutParams();
        closeAltParams.width = this.activity.scaledPx(Dimens.close_alt_size);
        closeAltParams.height = this.activity.scaledPx(Dimens.close_alt_size);
        this.closeButtonAlt.setLayoutParams(closeAltParams);
        this.menuButton.setImageResource(Drawables.ic_menu);
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) this.menuButton.getLayoutParams();
        menuParams.width = this.activity.scaledPx(Dimens.menu_button_width);
        menuParams.height = this.activity.scaledPx(Dimens.menu_button_height);
        menuParams.leftMargin = this.activity.scaledPx(Dimens.menu_button_margin_left);
        menuParams.topMargin = this.activity.scaledPx(Dimens.menu_button_margin_top);
        this.menuButton.setLayoutParams(menuParams);
        this.configureScreenBar(this.screenStack.peek());
        this.updateHeader();
    }

    /**
     * Stores values only for screens carrying the save option; an earlier entry under the same
     * screen name is replaced.
     */
    private void saveScreenFields(FormController screen) {
        if (screen.screen.params.contains("TDScreenOptionSaveFieldValues")) {
            this.savedFieldValues.put(screen.screen.name, screen.collectFieldValues());
        }
    }

    /**
     * Hidden only when both ends are zero; otherwise alpha follows transitionPercent, so going
     * from 0 to 1 at percent 30 shows 0.3.
     */
    private void updateNavOverlayAlpha(float fromAlpha, float toAlpha) {
        if (!(fromAlpha > 0.0F) && !(toAlpha > 0.0F)) {
            this.overlayBar.setVisibility(View.GONE);
        } else {
            this.overlayBar.setVisibility(View.VISIBLE);
            this.overlayBar.setAlpha(lerp(fromAlpha, toAlpha, this.transitionPercent));
        }
    }

    private void applyNavOverlay(FormController screen) {
        Screen data = screen.screen;
        if (data != null && data.params.contains("TDScreenOptionNavBarOverlay")) {
            this.overlayBar.reset();
        }
    }

    /**
     * With one screen the header snaps to that screen's stored values. With two or more it blends
     * the top two: transitionPercent is eased by an accelerate-decelerate curve and used as lerp's
     * percent, so at 50 the curve gives 0.5, progress 50, and a back button moving from -40 to 0
     * sits at -20. Every call ends in pushLayoutValues.
     */
    private void updateHeader() {
        FormController top = this.screenStack.peek();
        LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) this.titleSpacer.getLayoutParams();
        if (this.screenStack.size() < 2) {
            this.backButton.setTranslationX(top.backX);
            this.closeButton.setTranslationX(top.closeX);
            this.closeButtonAlt.setTranslationX(top.closeAltX);
            this.menuButton.setTranslationX(top.menuX);
            if (this.activity != null && this.activity.toolbar != null) {
                this.logoImage.setTranslationX(top.menuX);
            }

            spacerParams.weight = this.contentWeight = top.weight;
            this.titleSpacer.setLayoutParams(spacerParams);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.titleBar.getLayoutParams();
            titleParams.setMargins(top.leftMargin, 0, top.rightMargin, 0);
            // Only a ratio of exactly 0 collapses the width to 0; any other ratio gets -1, so
            // in-between ratios only matter during transitions.
            if (top.widthRatio == 0.0F) {
                titleParams.width = 0;
            } else {
                titleParams.width = -1;
            }

            this.titleBar.setLayoutParams(titleParams);
            if (top.getOverlayAlpha() > 0.0F) {
                this.overlayBar.setVisibility(View.VISIBLE);
                this.overlayBar.setAlpha(top.getOverlayAlpha());
            } else {
                this.overlayBar.setVisibility(View.GONE);
            }

            this.setButtonsColor(top.buttonColor);
            this.setOverlayIconsVisibility(top.menuIconAlpha);
        } else {
            FormController previous = this.screenStack.get(this.screenStack.size() - 2);
            float progress = this.accelerateDecelerateInterpolator.getInterpolation(this.transitionPercent / 100.0F) * 100.0F;
            this.backButton.setTranslationX(lerp(previous.backX, top.backX, progress));
            this.closeButton.setTranslationX(lerp(previous.closeX, top.closeX, progress));
            this.closeButtonAlt.setTranslationX(lerp(previous.closeAltX, top.closeAltX, progress));
            float previousMenuX = previous.menuX;
            float menuX = top.menuX;
            this.menuButton.setTranslationX(lerp(previousMenuX, menuX, progress));
            if (this.activity != null && this.activity.toolbar != null) {
                this.logoImage.setTranslationX(lerp(previousMenuX, menuX, progress));
            }

            spacerParams.weight = this.contentWeight = lerp(previous.weight, top.weight, progress);
            this.titleSpacer.setLayoutParams(spacerParams);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.titleBar.getLayoutParams();
            // Title width is blended in pixels: with a 1080 wide root and margins 48 and 32, 1000
            // is available; going from ratio 0 to 1 at progress 25 gives 250.
            int left = Math.round(lerp(previous.leftMargin, top.leftMargin, progress));
            int right = Math.round(lerp(previous.rightMargin, top.rightMargin, progress));
            float available = this.rootView.getWidth() - left - right;
            titleParams.width = Math.round(lerp(previous.widthRatio * available, available * top.widthRatio, progress));
            titleParams.setMargins(left, 0, right, 0);
            // The params object was changed in place, so the bar's parent is asked to lay out
            // again.
            this.titleBar.getParent().requestLayout();
            this.updateNavOverlayAlpha(previous.getOverlayAlpha(), top.getOverlayAlpha());
            this.setButtonsColor(ColorUtils.blendColors(previous.buttonColor, top.buttonColor, progress / 100.0F));
            this.setOverlayIconsVisibility(lerp(previous.menuIconAlpha, top.menuIconAlpha, progress));
        }

        this.pushLayoutValues();
    }

    /**
     * Completes a swipe released below 50 by running transitionPercent down to 0 over the
     * remaining share of the duration: at percent 40, 1300 ms gives 520 ms. The top screen is told
     * it is exiting before the animation starts, and the flag blocks pushes and pops until the
     * end.
     */
    private void animatePop() {
        if (this.transitionPercent < 0.0F) {
            this.transitionPercent = 0.0F;
        }

        long duration = (long) (this.transitionDuration / 100.0F * this.transitionPercent);
        FormController previous = this.screenStack.get(this.screenStack.size() - 2);
        FormController top = this.screenStack.peek();
        top.onScreenExited();
        ValueAnimator animator = ValueAnimator.ofFloat(this.transitionPercent, 0.0F);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ScreenNavigator.this.transitionPercent = (Float) animation.getAnimatedValue();
                ScreenNavigator.this.updateTransitionFrame();
                ScreenNavigator.this.updateBackgroundTransition(previous, top);
            }
        });
        animator.start();
        this.transitioning = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ScreenNavigator.this.transitioning = false;
                for (View view : ScreenNavigator.this.fromAnimViews) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                for (View view : ScreenNavigator.this.toAnimViews) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // The top page is the last container child because pages are added in stack order,
                // so index depth minus one removes it before the stack is popped.
                View child = ScreenNavigator.this.screenContainer.getChildAt(ScreenNavigator.this.getStackDepth() - 1);
                ScreenNavigator.this.screenContainer.removeView(child);
                ScreenNavigator.this.saveScreenFields(top);
                ScreenNavigator.this.screenStack.pop();
                ScreenNavigator.this.resetChildTransforms();
                // Fields of the newly revealed screen become focusable again and it is entered
                // with a pop event naming the old top.
                ScreenNavigator.this.setViewsFocusable(ScreenNavigator.this.screenStack.peek().fieldViews, true);
                ScreenNavigator.this.screenStack.peek().onScreenEntered(ScreenEvent.POP_SCREEN, MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, top));
                ScreenNavigator.this.screenStack.peek().getPageView().reset();
                ScreenNavigator.this.setPullToRefresh(ScreenNavigator.this.screenStack.peek(), true);
                // Only the root navigator hands the revealed page to the drawer.
                if (ScreenNavigator.this.parentNavigator == null && ScreenNavigator.this.screenStack.peek().getPageView() != null) {
                    ScreenNavigator.this.activity.drawer.scrollView = ScreenNavigator.this.screenStack.peek().getPageView();
                    ScreenNavigator.this.activity.refreshNavigation();
                }

                ScreenNavigator.this.gestureActive = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Runs on every frame of a pop or return. Background images are handled only when at least one
     * screen has one and the names differ, ignoring case. Below 45 the previous image gets a white
     * tint whose alpha is percent times 5.6, so 20 gives 112; at or above 45 it gets a fixed
     * filter. The top image stays hidden until percent passes 55.
     */
    final void updateBackgroundTransition(FormController previous, FormController top) {
        String previousImage = previous.screen.backgroundImage;
        String topImage = top.screen.backgroundImage;
        if ((!previousImage.isEmpty() || !topImage.isEmpty()) && !previousImage.equalsIgnoreCase(topImage)) {
            if (previous.backgroundView != null) {
                if (!previousImage.isEmpty()) {
                    float percent = this.transitionPercent;
                    if (percent < 45.0F) {
                        int color = Color.argb(Math.round(percent * 5.6F), 255, 255, 255);
                        previous.backgroundView.setColorFilter(color);
                    } else {
                        previous.backgroundView.setColorFilter(-1);
                    }
                } else {
                    previous.backgroundView.setColorFilter(-1);
                }
            }

            if (top.backgroundView != null) {
                if (!topImage.isEmpty()) {
                    float percent = this.transitionPercent;
                    if (percent > 55.0F) {
                        int color = Color.argb(Math.round((55.0F - percent) * 5.6F), 255, 255, 255);
                        top.backgroundView.setColorFilter(color);
                        if (top.backgroundView.getVisibility() != 0) {
                            // Making the top background visible is posted to the view's queue
                            // instead of done inside the animation frame.
                            top.backgroundView.post(new Runnable() {
                                @Override
                                public void run() {
                                    top.backgroundView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        top.backgroundView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    top.backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The previous page's background colour is blended towards the top's by percent, so at 0
        // it shows its own colour and at 100 the top's.
        int previousColor = previous.bgColor;
        int topColor = top.bgColor;
        if (previousColor != topColor) {
            int blended = ColorUtils.blendColors(previousColor, topColor, this.transitionPercent / 100.0F);
            previous.getPageView().setBackgroundColor(blended);
        }
    }

    /**
     * Completes a push. Moved views go back in place, and a screen with flow progress 0 starts a
     * new flow: state reset, the stack collapsed to that screen and all but the last container
     * child removed. Extra values are merged after that reset. The screen is entered, the covered
     * screen's fields lose focus unless the new screen is named VideoConsultRoom, and every page
     * below the top is hidden.
     */
    final void finishPush(FormController previous, Runnable callback, boolean animated, HashMap<String, Object> values) {
        this.transitioning = false;
        // Analytics was switched off when the push began and is switched back on here.
        SdkCore.isAnalyticsEnabled = true;
        ArrayList<View> fromViews = this.fromAnimViews;
        if (fromViews != null) {
            for (View view : fromViews) {
                view.setTranslationX(0.0F);
                view.setTranslationY(0.0F);
                view.setAlpha(1.0F);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        ArrayList<View> toViews = this.toAnimViews;
        if (toViews != null) {
            for (View view : toViews) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        FormController top = this.screenStack.peek();
        if (top.screen.progress == 0) {
            top.formState = new ScreenState();
            // A flow start keeps its request only when a biometrics screen is on either side of
            // the push.
            if (!(previous instanceof BiometricsViewController) && !(top instanceof BiometricsViewController)) {
                top.navRequest = null;
            }

            this.screenStack.clear();
            this.screenStack.add(top);
            if (this.screenContainer.getChildCount() > 1) {
                this.screenContainer.removeViews(0, this.screenContainer.getChildCount() - 1);
            }
        }

        if (values != null) {
            top.formState.values.putAll(values);
        }

        this.resetScreenBackground(top);
        top.onCovered();
        top.onScreenEntered(ScreenEvent.PUSH_SCREEN, MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, previous));
        Screen data = top.screen;
        if (data != null) {
            String name = data.name;
            if (name != null && !name.equals("VideoConsultRoom")) {
                this.setViewsFocusable(previous.fieldViews, false);
            }
        }

        previous.beginShow();
        top.getPageView().reset();
        previous.getPageView().reset();
        if (this.parentNavigator == null) {
            ScreenScrollView scrollView = top.getPageView();
            if (scrollView != null) {
                this.activity.drawer.scrollView = scrollView;
                this.activity.refreshNavigation();
            }
        }

        for (int i = 0; i < this.screenContainer.getChildCount() - 1; i++) {
            this.screenContainer.getChildAt(i).setVisibility(View.GONE);
        }

        // Clears the drawer suppression set at the start of pushScreenWithCallback.
        this.activity.drawer.suppressed = false;
        // The callback is posted, so it runs after this method returns.
        if (callback != null) {
            this.activity.getMainHandler().post(callback);
        }
    }

    /**
     * Draws one frame of a backward transition, where tags run from a higher start to a lower end
     * as percent falls. Inside its window a view's progress is elapsed over span, in 0..100: for
     * start 80, end 60 and percent 70, span is 0.2 and elapsed 10, so progress is 50; the
     * decelerate curve makes that 75, so an entering view sits at -0.25 of the slide distance with
     * alpha 0.75.
     */
    private void updateTransitionFrame() {
        if (this.screenStack.size() < 2) {
            return;
        }

        FormController top = this.screenStack.peek();
        this.updateHeader();
        for (int i = 0; i < this.allAnimViews.size(); i++) {
            View view = this.allAnimViews.get(i);
            TransitionTag tag = (TransitionTag) view.getTag();
            if (this.transitionPercent <= tag.startPercent && this.transitionPercent >= tag.endPercent) {
                float span = (tag.startPercent - tag.endPercent) / 100.0F;
                float elapsed = tag.startPercent - this.transitionPercent;
                if (elapsed < 0.0F) {
                    elapsed = 0.0F;
                }

                float progress = elapsed / span;
                switch (tag.animType) {
                    case ANIM_FROM_LEFT: {
                        float eased = this.decelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        view.setTranslationX(-this.screenWidth + lerp(0.0F, this.screenWidth, eased));
                        view.setAlpha(lerp(0.0F, 1.0F, eased));
                        break;
                    }
                    case ANIM_TO_RIGHT: {
                        float eased = this.accelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        view.setTranslationX(lerp(0.0F, this.screenWidth, eased));
                        view.setAlpha(lerp(1.0F, 0.0F, eased));
                        break;
                    }
                    default:
                        break;
                }
            } else if (this.toAnimViews.contains(view) && this.transitionPercent < tag.startPercent) {
                view.setAlpha(0.0F);
            } else if (this.fromAnimViews.contains(view) && this.transitionPercent > tag.endPercent) {
                view.setAlpha(0.0F);
            } else if (this.fromAnimViews.contains(view) && this.transitionPercent <= tag.endPercent) {
                view.setTranslationX(0.0F);
                view.setAlpha(1.0F);
            } else if (this.toAnimViews.contains(view) && this.transitionPercent >= tag.startPercent) {
                view.setAlpha(1.0F);
                view.setTranslationX(0.0F);
            }
        }

        // The top page's first child stays hidden until percent reaches the end of the last
        // leaving view's window; with no leaving views that is 100.
        float lastEnd = 100.0F;
        if (this.toAnimViews.size() > 0) {
            lastEnd = ((TransitionTag) this.toAnimViews.get(this.toAnimViews.size() - 1).getTag()).endPercent;
        }

        if (this.transitionPercent < lastEnd) {
            top.getPageView().getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            top.getPageView().getChildAt(0).setVisibility(View.VISIBLE);
        }

        top.onBackProgress(this.transitionPercent);
    }

    private int barColorFor(FormController screen) {
        if (screen.screen.params.contains("TDScreenOptionNavBarLogo")) {
            return -1;
        }

        return screen.bgColor;
    }

    /**
     * Draws one frame of a forward transition, where tags run from a lower start to a higher end.
     * Each window is widened by 1.5 on both sides so frames just outside still bring views to
     * their end state. With start 30, end 50 and percent 40, progress is 50, eased to 75, and a
     * view coming from the right sits at a quarter of the slide distance.
     */
    final void updateForwardTransition() {
        if (this.screenStack.size() < 2) {
            return;
        }

        FormController top = this.screenStack.peek();
        this.updateHeader();
        boolean marginsUpdated = false;
        for (int i = 0; i < this.allAnimViews.size(); i++) {
            View view = this.allAnimViews.get(i);
            TransitionTag tag = (TransitionTag) view.getTag();
            float percent = this.transitionPercent;
            if (percent >= tag.startPercent - 1.5F && percent <= tag.endPercent + 1.5F) {
                // Screen margins are updated once per frame, when the first entering view inside
                // its window is met.
                if (!marginsUpdated && this.fromAnimViews.contains(view)) {
                    this.updateScreenMargins(top);
                    marginsUpdated = true;
                }

                float span = (tag.endPercent - tag.startPercent) / 100.0F;
                float elapsed = this.transitionPercent - tag.startPercent;
                if (elapsed < 0.0F) {
                    elapsed = 0.0F;
                }

                float progress = elapsed / span;
                switch (tag.animType) {
                    case ANIM_FROM_RIGHT: {
                        float eased = this.decelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        view.setTranslationX(this.screenWidth - lerp(0.0F, this.screenWidth, eased));
                        view.setAlpha(lerp(0.0F, 1.0F, eased));
                        break;
                    }
                    case ANIM_FROM_BOTTOM: {
                        float eased = this.decelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        // Sliding from the bottom also covers the top screen's bottomOffset, which
                        // updateScreenMargins derives from the current percent.
                        float offset = top.bottomOffset;
                        view.setTranslationY(this.screenWidth + offset - lerp(0.0F, this.screenWidth + offset, eased));
                        view.setAlpha(lerp(0.0F, 1.0F, eased));
                        break;
                    }
                    case ANIM_TO_LEFT: {
                        float eased = this.accelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        view.setTranslationX(-lerp(0.0F, this.screenWidth, eased));
                        view.setAlpha(lerp(1.0F, 0.0F, eased));
                        break;
                    }
                    case ANIM_TO_BOTTOM: {
                        float eased = this.accelerateInterpolator.getInterpolation(progress / 100.0F) * 100.0F;
                        view.setTranslationY(lerp(0.0F, this.screenWidth, eased));
                        view.setAlpha(lerp(1.0F, 0.0F, eased));
                        break;
                    }
                    default:
                        break;
                }
            } else if (this.toAnimViews.contains(view) && this.transitionPercent >= tag.endPercent) {
                view.setAlpha(0.0F);
            }
        }

        // Once percent passes the first entering view's start, the top page's first child, which
        // layoutEnterViews hid for forward pushes, is shown again.
        ArrayList<View> fromViews = this.fromAnimViews;
        if (fromViews != null && fromViews.size() > 0) {
            float firstStart = ((TransitionTag) this.fromAnimViews.get(0).getTag()).startPercent;
            if (this.transitionPercent > firstStart && top.getPageView().getChildAt(0).getVisibility() == 4) {
                top.getPageView().getChildAt(0).setVisibility(View.VISIBLE);
            }
        }

        // After the last leaving view finishes, every child of the previous screen's content is
        // faded out, once per push.
        if (this.transitionPercent > this.animSpan && !this.fadedPrevious) {
            FormController previous = this.screenStack.get(this.screenStack.size() - 2);
            for (int i = 0; i < previous.contentLayout.getChildCount(); i++) {
                previous.contentLayout.getChildAt(i).setAlpha(0.0F);
            }

            this.fadedPrevious = true;
        }

        top.onForwardProgress(this.transitionPercent);
    }

    /**
     * Copies the button's margin params and drawable into a fresh button so restoreBackButton can
     * put them back later.
     */
    private void cloneBackButton(TDImageButton button) {
        this.backButtonCopy = new TDImageButton(this.activity);
        this.backButtonCopy.setLayoutParams(new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) button.getLayoutParams()));
        this.backButtonCopy.setImageDrawable(button.getDrawable());
    }

    /**
     * Returns a back swipe released at 50 or more to the top screen by running percent up to 100
     * over the remaining share: at percent 70, 1300 ms gives 390 ms. When nothing is left to
     * travel the transition finishes at once. Frames still use the backward tags through
     * updateTransitionFrame.
     */
    private void animateForward() {
        long duration = (long) (this.transitionDuration / 100.0F * (100.0F - this.transitionPercent));
        if (duration <= 0L) {
            this.finishTransition();
            return;
        }

        FormController previous = this.screenStack.get(this.screenStack.size() - 2);
        FormController top = this.screenStack.peek();
        ValueAnimator animator = ValueAnimator.ofFloat(this.transitionPercent, 100.0F);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ScreenNavigator.this.transitionPercent = (Float) animation.getAnimatedValue();
                ScreenNavigator.this.updateTransitionFrame();
                ScreenNavigator.this.updateBackgroundTransition(previous, top);
            }
        });
        animator.start();
        this.transitioning = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ScreenNavigator.this.finishTransition();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Ends a returned back swipe: layers are dropped, the top page gets its own background colour
     * and background view back, and the screen below is hidden again. Needs at least two screens
     * on the stack.
     */
    private void finishTransition() {
        this.transitioning = false;
        for (View view : this.fromAnimViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        for (View view : this.toAnimViews) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        FormController top = this.screenStack.peek();
        top.getPageView().reset();
        top.onTransitionDone();
        top.getPageView().setBackgroundColor(top.bgColor);
        FrameLayout background = top.backgroundView;
        if (background != null) {
            background.setVisibility(View.VISIBLE);
        }

        this.gestureActive = false;
        this.screenStack.get(this.screenStack.size() - 2).containerView().setVisibility(View.GONE);
    }

    private void notifyScreenShown() {
        if (!this.screenStack.isEmpty()) {
            this.screenStack.peek().onScreenShown();
        }
    }

    /**
     * Maps a raw x coordinate to a percent that falls as the finger moves right: with a 1080 wide
     * root, x 270 gives 100 - 270 / 10.8 = 75, the left edge gives 100 and the right edge 0.
     */
    private float percentFromX(float x) {
        return 100.0F - x / (this.rootView.getWidth() / 100.0F);
    }

    /**
     * Clears alpha and translation left by the transition on the new top screen's content and
     * footer children.
     */
    private void resetChildTransforms() {
        for (int i = 0; i < this.screenStack.peek().contentLayout.getChildCount(); i++) {
            View child = this.screenStack.peek().contentLayout.getChildAt(i);
            child.setAlpha(1.0F);
            child.setTranslationX(0.0F);
        }

        for (int i = 0; i < this.screenStack.peek().footerLayer.getChildCount(); i++) {
            View child = this.screenStack.peek().footerLayer.getChildAt(i);
            child.setAlpha(1.0F);
            child.setTranslationX(0.0F);
        }
    }

    /**
     * Reads all size values from resources, storing hiddenOffset negated; relayoutChrome calls it
     * again after rescaling.
     */
    private void loadDimensions() {
        this.swipeThreshold = this.hostActivity.getResources().getDimensionPixelSize(Dimens.drawer_edge_width);
        this.swipeDistance = this.hostActivity.getResources().getDimension(Dimens.drawer_width);
        this.screenWidth = this.hostActivity.getResources().getDimension(Dimens.slide_distance);
        this.edgeMargin = this.hostActivity.getResources().getDimensionPixelSize(Dimens.nav_button_margin);
        this.innerMargin = this.hostActivity.getResources().getDimensionPixelSize(Dimens.title_inner_margin);
        this.hiddenOffset = -this.hostActivity.getResources().getDimensionPixelSize(Dimens.nav_button_hide_offset);
    }

    /**
     * Tags entering views with staggered percent windows, each starting 5 steps after the last and
     * lasting 12 steps; forward windows count up, backward ones are mirrored as 100 minus each
     * value. Needs animationSteps from updateTransitionDuration and animStart from
     * layoutExitViews, so it must follow both. Forward views are first hidden and moved by the
     * slide distance, downwards for a flow start and sideways otherwise.
     */
    final void layoutEnterViews(boolean forward) {
        if (forward) {
            this.screenStack.peek().getPageView().getChildAt(0).setVisibility(View.INVISIBLE);
        }

        float step = 5.0F / this.animationSteps;
        float span = 12.0F / this.animationSteps;
        float position = this.animStart + 2.0F * step;
        float end = 0.0F;
        for (int i = 0; i < this.fromAnimViews.size(); i++) {
            View view = this.fromAnimViews.get(i);
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.setAlpha(0.0F);
            if (forward) {
                if (this.screenStack.peek().getScreen().progress == 0) {
                    view.setTranslationY(this.screenWidth);
                } else {
                    view.setTranslationX(this.screenWidth);
                }
            }

            float start = position * 100.0F;
            end = start + span * 100.0F;
            if (forward) {
                SlideAnimation type = this.screenStack.peek().getScreen().progress == 0 ? SlideAnimation.ANIM_FROM_BOTTOM : SlideAnimation.ANIM_FROM_RIGHT;
                view.setTag(new TransitionTag(start, end, type));
            } else {
                view.setTag(new TransitionTag(100.0F - start, 100.0F - end, SlideAnimation.ANIM_FROM_LEFT));
            }

            position += step;
        }

        // Windows are shifted so the last ends exactly at 100 forward, or 0 backward. With 3
        // leaving and 2 entering views there are 34 steps and animStart is 12/34; the windows come
        // out 64.71..100 and 79.41..114.71, so both move down 14.71 to 50..85.29 and 64.71..100.
        if (forward) {
            float overflow = end - 100.0F;
            if (overflow > 0.0F) {
                for (int i = 0; i < this.fromAnimViews.size(); i++) {
                    TransitionTag tag = (TransitionTag) this.fromAnimViews.get(i).getTag();
                    tag.startPercent -= overflow;
                    tag.endPercent -= overflow;
                }
            }
        } else {
            float overflow = -(100.0F - end);
            if (overflow > 0.0F) {
                for (int i = 0; i < this.fromAnimViews.size(); i++) {
                    TransitionTag tag = (TransitionTag) this.fromAnimViews.get(i).getTag();
                    tag.startPercent += overflow;
                    tag.endPercent += overflow;
                }
            }
        }
    }

    /**
     * Tags leaving views, each starting 2 steps after the last and lasting 6 steps, the first
     * window 4 steps in. With 3 leaving views out of 34 steps the forward windows are
     * 11.76..29.41, 17.65..35.29 and 23.53..41.18; backward ones are 100 minus those. For a
     * flow-start top screen the list is reversed in place first.
     */
    final void layoutExitViews(boolean forward) {
        if (this.screenStack.peek().getScreen().progress == 0) {
            Collections.reverse(this.toAnimViews);
        }

        float step = 2.0F / this.animationSteps;
        float span = 6.0F / this.animationSteps;
        float offset = step * 2.0F;
        float end = 0.0F;
        float position = offset + 0.0F;
        for (int i = 0; i < this.toAnimViews.size(); i++) {
            View view = this.toAnimViews.get(i);
            if (forward) {
                SlideAnimation type = this.screenStack.peek().getScreen().progress == 0 ? SlideAnimation.ANIM_TO_BOTTOM : SlideAnimation.ANIM_TO_LEFT;
                float start = position * 100.0F;
                end = start + 100.0F * span;
                view.setTag(new TransitionTag(start, end, type));
            } else {
                float start = position * 100.0F;
                end = 100.0F - (span * 100.0F + start);
                view.setTag(new TransitionTag(100.0F - start, end, SlideAnimation.ANIM_TO_RIGHT));
            }

            position += step;
        }

        // animSpan keeps the last window's end, 41.18 in the forward example, and animStart
        // becomes position plus span minus the first offset, 12/34, where entering windows begin.
        this.animSpan = end;
        this.animStart = position + span - offset;
    }

    /**
     * One handler serves two gestures. On a phone home screen a drag on the swipe strip moves the
     * drawer; elsewhere, with more than one screen, no modal and no running transition, it drags
     * the top screen off towards the one below. Touches are ignored while the overlay bar
     * animates, and during a pending update while a video screen exists.
     */
    private void setupSwipeTouch() {
        this.swipeArea = this.rootView.findViewById(Ids.swipe_area);
        this.swipeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (SdkCore.isPendingUpdate && ScreenNavigator.this.activity.videoScreen != null) {
                    return false;
                }

                if (ScreenNavigator.this.overlayBar.isAnimating()) {
                    return false;
                }

                if (ScreenNavigator.this.isHomeScreen() && !FieldUtils.isTablet()) {
                    if (!ScreenNavigator.this.activity.drawer.isAnimating()) {
                        if (ScreenNavigator.this.modalScreen == null && !ScreenNavigator.this.transitioning) {
                            // Velocity is sampled on every event of a drawer drag; a null result
                            // keeps the last value.
                            Float velocity = VelocityTracker.trackVelocity(event, ScreenNavigator.this.velocitySamples, ScreenNavigator.this.self, SdkCore.baseFontSize);
                            if (velocity != null) {
                                ScreenNavigator.this.swipeVelocity = velocity;
                            }

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                ScreenNavigator.this.touchDownX = event.getX();
                                if (!ScreenNavigator.this.activity.drawer.isMenuOpened()) {
                                    ScreenNavigator.this.activity.refreshNavigation();
                                }

                                ScreenNavigator.this.screenStack.peek().getPageView().cancelScroll();
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                if (ScreenNavigator.this.activity.drawer.suppressed) {
                                    return false;
                                }

                                // A drag that began inside the edge strip with the drawer closed
                                // has the strip width subtracted from its drag value.
                                if (ScreenNavigator.this.touchDownX < ScreenNavigator.this.swipeThreshold && !ScreenNavigator.this.activity.drawer.isMenuOpened()) {
                                    ScreenNavigator.this.activity.drawer.onDrag(event.getRawX() - ScreenNavigator.this.touchDownX - ScreenNavigator.this.swipeThreshold);
                                } else {
                                    ScreenNavigator.this.activity.drawer.onDrag(event.getRawX() - ScreenNavigator.this.touchDownX);
                                }

                                ScreenNavigator.this.screenStack.peek().getPageView().cancelScroll();
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (ScreenNavigator.this.activity.drawer.suppressed) {
                                    ScreenNavigator.this.activity.drawer.suppressed = false;
                                    return false;
                                }

                                // A fast fling opens or closes by direction; otherwise the drawer
                                // closes when the negated menu offset exceeds half the drawer
                                // width. With a 300 wide drawer, an offset of -160 closes it and
                                // -140 opens it.
                                if (ScreenNavigator.this.swipeVelocity > 10.0F) {
                                    ScreenNavigator.this.activity.drawer.openMenu();
                                } else if (ScreenNavigator.this.swipeVelocity < -10.0F) {
                                    ScreenNavigator.this.activity.drawer.closeMenu(null);
                                } else if (-ScreenNavigator.this.activity.drawer.getMenuOffset() > Math.round(ScreenNavigator.this.swipeDistance / 2.0F)) {
                                    ScreenNavigator.this.activity.drawer.closeMenu(null);
                                } else {
                                    ScreenNavigator.this.activity.drawer.openMenu();
                                }

                                ScreenNavigator.this.activity.drawer.setDragging(false);
                            } else {
                                if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                                    return false;
                                }

                                ScreenNavigator.this.activity.drawer.resetState();
                            }

                            return true;
                        }
                    }

                    return false;
                }

                if (!ScreenNavigator.this.transitioning && ScreenNavigator.this.screenStack.size() > 1 && ScreenNavigator.this.modalScreen == null) {
                    FormController previous = ScreenNavigator.this.screenStack.get(ScreenNavigator.this.screenStack.size() - 2);
                    FormController top = ScreenNavigator.this.screenStack.peek();
                    // Touch down sets up a back transition from the finger's position: both view
                    // lists are fetched and tagged, the screen below is made visible, and one
                    // frame is drawn with the top page's background cleared. Touch down is refused
                    // while a blocking dialog shows.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (FieldUtils.hasBlockingDialog(ScreenNavigator.this.hostActivity)) {
                            return false;
                        }

                        ScreenNavigator.this.gestureActive = true;
                        ScreenNavigator.this.fromAnimViews = previous.getAnimViews();
                        ScreenNavigator.this.toAnimViews = top.getAnimViews();
                        ScreenNavigator.this.updateTransitionDuration();
                        ScreenNavigator.this.layoutExitViews(false);
                        ScreenNavigator.this.layoutEnterViews(false);
                        ScreenNavigator.this.prepareTransitionViews(top, previous);
                        previous.getPageView().enableFocus();
                        top.getPageView().enableFocus();
                        previous.containerView().setVisibility(View.VISIBLE);
                        // The start percent comes from the raw x, so touching at a quarter of the
                        // width starts at 75.
                        ScreenNavigator.this.transitionPercent = ScreenNavigator.this.percentFromX(event.getRawX());
                        ScreenNavigator.this.updateBarColor(previous);
                        ScreenNavigator.this.updateTransitionFrame();
                        top.getPageView().setBackgroundColor(0);
                        ScreenNavigator.this.updateBackgroundTransition(previous, top);
                        top.onPauseScreen();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moves follow the finger only while the top screen allows popping.
                        if (ScreenNavigator.this.screenStack.size() > 1 && ScreenNavigator.this.screenStack.peek().canPop()) {
                            ScreenNavigator.this.gestureActive = true;
                            ScreenNavigator.this.transitionPercent = ScreenNavigator.this.percentFromX(event.getRawX());
                            ScreenNavigator.this.hostActivity.flushBack();
                            ScreenNavigator.this.updateTransitionFrame();
                            ScreenNavigator.this.updateBackgroundTransition(previous, top);
                        }
                    } else {
                        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                            return false;
                        }

                        // On release or cancel, a transition left below 50 completes the pop;
                        // anything else springs back to the top screen.
                        if (ScreenNavigator.this.transitionPercent < 50.0F) {
                            ScreenNavigator.this.animatePop();
                        } else {
                            ScreenNavigator.this.animateForward();
                        }
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Counts navigators above this one: the root gives 0 and a modal of the root gives 1.
     */
    private int getNestingDepth(int depth) {
        ScreenNavigator parent = this.parentNavigator;
        if (parent == null) {
            return depth;
        }

        return parent.getNestingDepth(depth + 1);
    }

    /**
     * Crossfades title and menu icon on one value: at 0.25 the title shows at 0.5 and the icon is
     * gone; at 0.75 the icon shows at 0.5 and the title is hidden.
     */
    private void setOverlayIconsVisibility(float alpha) {
        if (alpha == 0.0F) {
            this.menuIcon.setVisibility(View.GONE);
            this.titleBar.setAlpha(1.0F);
        } else if (alpha < 0.5) {
            this.menuIcon.setVisibility(View.GONE);
            this.titleBar.setAlpha(1.0F - alpha * 2.0F);
        } else {
            this.menuIcon.setVisibility(View.VISIBLE);
            this.menuIcon.setAlpha(alpha * 2.0F - 1.0F);
            this.titleBar.setAlpha(0.0F);
        }
    }

    /**
     * The sticky-footer layout wins over both the tablet and the phone screen layout.
     */
    public static int barLayoutFor(FormController screen) {
        Screen data = screen.screen;
        boolean stickyFooter = data != null && data.params.contains("TDScreenOptionStickyFooter");
        int layout = FieldUtils.isTablet() ? LayoutIds.screen_tablet : LayoutIds.screen;
        return stickyFooter ? LayoutIds.screen_sticky_footer : layout;
    }

    public void hideModal(boolean animated) {
        this.hideModalScreen(animated, null);
    }

    public void setTitle(String title, String color) {
        this.titleText.setText(title);
        this.titleText.setTextColor(ColorUtils.resolveNamedColor(this.hostActivity, color));
    }

    /**
     * Does nothing without a modal. The modal is paused and the field cleared at once, so hasModal
     * is false during the slide-out and a second call returns early. Animated, the container
     * slides down by its height over 250 ms while the scrim fades; at the end its views are
     * removed and either the top screen is entered again or the video screen is told of the
     * change. The callback runs before onScreenShown.
     */
    public void hideModalScreen(boolean animated, Runnable callback) {
        if (this.modalScreen == null) {
            return;
        }

        TdLog.infoChunked(this, " " + this.instanceTag + " hideModalScreen | " + this.screenStack.size());
        FormController modal = this.modalScreen;
        Screen data = modal.screen;
        String screenName = data != null ? data.name : null;
        modal.onPauseScreen();
        HashMap eventData = MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, this.modalScreen);
        this.modalScreen = null;
        if (this.activity != null) {
            this.activity.inputLocked = false;
        }

        // Undoes the focus and accessibility settings the page got when the modal was shown.
        this.getPageLayout().setDescendantFocusability(131072);
        this.getPageLayout().setImportantForAccessibility(0);
        if (SdkCore.isFirstLaunch && !this.activity.isCompact()) {
            this.getPageLayout().setVisibility(View.VISIBLE);
        }

        if (animated) {
            this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, this.modalContainer.getHeight());
            animator.setDuration(250L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ScreenNavigator.this.modalContainer.setTranslationY((Float) animation.getAnimatedValue());
                    ScreenNavigator.this.scrim.setAlpha(1.0F - animation.getAnimatedFraction());
                }
            });
            animator.start();
            // Analytics is off during the slide and back on in its end listener.
            SdkCore.isAnalyticsEnabled = false;
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ScreenNavigator.this.modalContainer.removeAllViews();
                    ScreenNavigator.this.scrim.setVisibility(View.GONE);
                    ScreenNavigator.this.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    // The top screen regains focusable fields and a modal-dismissed event only
                    // when no update is pending and no video screen exists.
                    if (!SdkCore.isPendingUpdate && ScreenNavigator.this.activity.videoScreen == null) {
                        ScreenNavigator.this.setViewsFocusable(ScreenNavigator.this.screenStack.peek().fieldViews, true);
                        ScreenNavigator.this.screenStack.peek().onScreenEntered(ScreenEvent.MODAL_DISMISSED, eventData);
                    } else if (ScreenNavigator.this.activity.videoScreen != null) {
                        ScreenNavigator.this.activity.videoScreen.onScreenChanged(screenName);
                    }

                    ScreenNavigator.this.pushLayoutValues();
                    SdkCore.isAnalyticsEnabled = true;
                    if (callback != null) {
                        callback.run();
                    }

                    ScreenNavigator.this.notifyScreenShown();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        } else {
            this.modalContainer.setTranslationY(this.modalContainer.getHeight());
            this.modalContainer.removeAllViews();
            this.scrim.setVisibility(View.GONE);
            this.screenStack.peek().onScreenEntered(ScreenEvent.MODAL_DISMISSED, eventData);
            if (callback != null) {
                callback.run();
            }

            this.notifyScreenShown();
        }

        if (SdkCore.isScreenReaderEnabled()) {
            this.setScrimClickable(false);
        }
    }

    public void hideModalThen(Runnable callback) {
        this.hideModalScreen(true, callback);
    }

    /**
     * A running title animation is cancelled first so two fades do not fight over alpha; the text
     * is hidden when the fade ends.
     */
    public void fadeTitleOut(boolean animated) {
        if (animated) {
            if (this.titleAnimator != null && this.titleAnimator.isRunning()) {
                this.titleAnimator.cancel();
            }

            this.titleAnimator = ValueAnimator.ofFloat(1.0F, 0.0F);
            this.titleAnimator.setDuration(250L);
            this.titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ScreenNavigator.this.titleText.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            this.titleAnimator.start();
            this.titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ScreenNavigator.this.titleText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        } else {
            this.titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored when a modal is already up or the argument is null. Video screens go to
     * launchVideoRoom, and a closed chat shows a toast and finishes the waiting listener.
     * Otherwise a child navigator is built inside the modal container, the screen is added and
     * loaded there, the scrim is shown and the page behind loses focus; the slide-in is left to
     * SlideInListener on the container's layout changes.
     */
    public void showModalScreen(FormController modal, ApiRequest request) {
        if (modal != null && this.modalScreen == null) {
            TdLog.infoChunked(this, " " + this.instanceTag + " showModalScreen: " + modal.screen.name + " | " + modal.screen.osController + " | " + this.screenStack.size());
            ApiRequest current = modal.navRequest;
            ActionListener listener;
            if (current != null) {
                listener = (ActionListener) current.listenerRef.get();
            } else {
                listener = null;
            }

            this.overlayBar.reset();
            if (modal instanceof VideoVisitScreen) {
                this.launchVideoRoom(modal, listener);
                return;
            }

            if (modal instanceof ClosableChatScreen && !ClosableChatScreen.chatStatus.isOpen(modal.screen)) {
                if (listener != null) {
                    listener.onFinish();
                }
                this.activity.showToast(SdkCore.sdkHelper.getLocalizedString("This chat is closed"));
                return;
            }

            ScreenNavigator child = new ScreenNavigator(this.hostActivity, this.modalContainer);
            child.parentNavigator = this;
            child.addScreenView(modal);
            if (request != null) {
                // A passed request replaces the screen's saved state and request before it loads.
                modal.savedState = request.state;
                modal.navRequest = request;
            }

            modal.loadScreen(modal.screen);
            child.applyScreenBackground(modal.screen);
            child.resetScreenBackground(modal);
            child.updateScreenMargins(modal);
            this.modalScreen = modal;
            // The scrim is shown and the container drawn in a hardware layer for the slide.
            this.scrim.setVisibility(View.VISIBLE);
            this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (this.activity != null) {
                this.activity.inputLocked = false;
            }

            this.getPageLayout().setDescendantFocusability(393216);
            this.getPageLayout().setImportantForAccessibility(4);
            SlideInListener slideInListener = new SlideInListener(this, modal, listener);
            this.modalContainer.addOnLayoutChangeListener(slideInListener);
        }
    }

    /**
     * Adds a screen with no transition, state copy or busy checks: inflates its layout, attaches
     * the controller, pushes it, and sets its bar positions when it has screen data.
     * showModalScreen uses it for the child navigator's screen.
     */
    public void addScreenView(FormController screen) {
        int layout = barLayoutFor(screen);
        View view = this.hostActivity.getLayoutInflater().inflate(layout, null);
        this.screenContainer.addView(view);
        screen.attachTo(this, view);
        if (SdkCore.isFirstLaunch && layout != LayoutIds.screen_sticky_footer && view != null) {
            view.setContentDescription(this.hostActivity.getResources().getString(Strings.screen_description));
        }

        this.screenStack.add(screen);
        if (screen.screen != null) {
            this.configureScreenBar(screen);
        }
    }

    /**
     * Returns false without showing anything while a blocking dialog is up. The dialog's button
     * pops all the way to the root screen.
     */
    public boolean showStartOverDialog() {
        if (FieldUtils.hasBlockingDialog(this.activity)) {
            return false;
        }

        ArrayList<FormField> buttons = new ArrayList<>();
        FormField okButton = new FormField();
        okButton.title = SdkCore.sdkHelper.getLocalizedString("Okay");
        okButton.color = this.screenStack.peek().screen.barColor;
        if (okButton.color.isEmpty() || okButton.color.equals("white")) {
            okButton.color = "lightBlue";
        }

        okButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                ScreenNavigator.this.activity.setAlertSeen(true);
                ScreenNavigator.this.popScreen(true, true, null);
            }
        };
        buttons.add(okButton);
        String title = SdkCore.sdkHelper.getLocalizedString("Start over?");
        String message = SdkCore.sdkHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded");
        this.activity.showAlert(title, null, message, this.hostActivity.getString(android.R.string.cancel), buttons, false, null);
        return true;
    }

    /**
     * Also reports busy while the drawer is locked.
     */
    public boolean isTransitioning() {
        return this.gestureActive || this.transitioning || this.activity.drawer.isLocked();
    }

    /**
     * The title is shown at full alpha first; when animated, the new animator then restarts it
     * from 0 over 250 ms.
     */
    public void showTitle(boolean animated) {
        this.titleText.setVisibility(View.VISIBLE);
        this.titleText.setAlpha(1.0F);
        if (!animated) {
            return;
        }

        if (this.titleAnimator != null && this.titleAnimator.isRunning()) {
            this.titleAnimator.cancel();
            this.titleText.setVisibility(View.VISIBLE);
        }

        this.titleAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        this.titleAnimator.setDuration(250L);
        this.titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ScreenNavigator.this.titleText.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        this.titleAnimator.start();
    }

    /**
     * Reads the top of the stack, so it throws on an empty stack.
     */
    public boolean isHomeScreen() {
        return this.screenStack.peek().screen.params.contains("TDScreenOptionIsHome");
    }

    /**
     * Inflates a web view into the modal container, loads the url and forwards page start, page
     * finish and url decisions to the callback; an empty title is filled from the page title. When
     * a modal is already up the page loads but no scrim or slide starts. Otherwise a bare
     * FormController stands in as modalScreen so hasModal reports it, and the container slides up
     * on its next layout change.
     */
    public void showWebViewModal(String url, WebViewCallback callback) {
        if (url != null && !url.isEmpty()) {
            TdLog.infoChunked(this, " " + this.instanceTag + " showWebViewModal | " + this.screenStack.size());
            this.activity.inputLocked = false;
            this.hostActivity.hideKeyboard();
            View modalView = this.hostActivity.getLayoutInflater().inflate(LayoutIds.web_view_modal, this.modalContainer);
            callback.onViewCreated(modalView);
            WebView webView = (WebView) modalView.findViewById(Ids.web_view);
            TextView titleView = (TextView) modalView.findViewById(Ids.modal_title);
            ProgressSpinner spinner = (ProgressSpinner) modalView.findViewById(Ids.web_progress);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    super.onPageStarted(view, pageUrl, favicon);
                    callback.onPageStart(modalView, view, pageUrl);
                }

                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    super.onPageFinished(view, pageUrl);
                    spinner.setVisibility(View.GONE);
                    if (titleView.getText().toString().isEmpty()) {
                        titleView.setText(view.getTitle());
                    }

                    callback.onPageDone(modalView, view, pageUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                    TdLog.infoChunked(this, " webView loading url: " + pageUrl);
                    return callback.shouldOverrideUrl(view, pageUrl);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            if (this.modalScreen != null) {
                return;
            }

            this.modalScreen = new FormController();
            this.scrim.setVisibility(View.VISIBLE);
            this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.getPageLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.getPageLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View.OnLayoutChangeListener slideInListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Slides from the container's height to 0 over 250 ms while the scrim fades
                    // in, then removes itself so later layouts start no second slide.
                    ValueAnimator animator = ValueAnimator.ofFloat(ScreenNavigator.this.modalContainer.getHeight(), 0.0F);
                    animator.setDuration(250L);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ScreenNavigator.this.modalContainer.setTranslationY((Float) animation.getAnimatedValue());
                            ScreenNavigator.this.scrim.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    SdkCore.isAnalyticsEnabled = false;
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ScreenNavigator.this.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            SdkCore.isAnalyticsEnabled = true;
                            // With a screen reader on, the title is announced once the slide ends,
                            // unless first-launch mode is set.
                            if (SdkCore.isScreenReaderEnabled() && !SdkCore.isFirstLaunch) {
                                AccessibilityActions.announce(titleView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    ScreenNavigator.this.modalContainer.removeOnLayoutChangeListener(this);
                }
            };
            this.modalContainer.addOnLayoutChangeListener(slideInListener);
        }
    }

    public boolean isActiveController() {
        return this == this.activity.rootNavigator;
    }

    /**
     * Works like showWebViewModal but uses the given screen as modalScreen; page start and page
     * done are not passed to the callback, and a WebFormScreen is marked loaded after each
     * finished page.
     */
    public void showWebViewModalFor(String url, FormController screen, WebViewCallback callback) {
        if (url != null && !url.isEmpty()) {
            TdLog.infoChunked(this, " " + this.instanceTag + " showWebViewModal | " + this.screenStack.size());
            this.activity.inputLocked = false;
            this.hostActivity.hideKeyboard();
            View modalView = this.hostActivity.getLayoutInflater().inflate(LayoutIds.web_view_modal, this.modalContainer);
            callback.onViewCreated(modalView);
            WebView webView = (WebView) modalView.findViewById(Ids.web_view);
            TextView titleView = (TextView) modalView.findViewById(Ids.modal_title);
            ProgressSpinner spinner = (ProgressSpinner) modalView.findViewById(Ids.web_progress);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    spinner.setVisibility(View.GONE);
                    if (titleView.getText().toString().isEmpty()) {
                        titleView.setText(view.getTitle());
                    }

                    if (screen instanceof WebFormScreen) {
                        ((WebFormScreen) screen).markLoaded(true);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                    TdLog.infoChunked(this, " webView loading url: " + pageUrl);
                    return callback.shouldOverrideUrl(view, pageUrl);
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            if (this.modalScreen != null) {
                return;
            }

            this.modalScreen = screen;
            this.scrim.setVisibility(View.VISIBLE);
            this.modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.getPageLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.getPageLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View.OnLayoutChangeListener slideInListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ValueAnimator animator = ValueAnimator.ofFloat(ScreenNavigator.this.modalContainer.getHeight(), 0.0F);
                    animator.setDuration(250L);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ScreenNavigator.this.modalContainer.setTranslationY((Float) animation.getAnimatedValue());
                            ScreenNavigator.this.scrim.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    SdkCore.isAnalyticsEnabled = false;
                    animator.start();
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ScreenNavigator.this.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                            SdkCore.isAnalyticsEnabled = true;
                            if (SdkCore.isScreenReaderEnabled() && !SdkCore.isFirstLaunch) {
                                AccessibilityActions.announce(titleView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                    });
                    ScreenNavigator.this.modalContainer.removeOnLayoutChangeListener(this);
                }
            };
            this.modalContainer.addOnLayoutChangeListener(slideInListener);
        }
    }

    public boolean hasModal() {
        return this.modalScreen != null;
    }

    /**
     * The modal is notified instead of the top screen when it has screen data; video screens on
     * either path are skipped. notifyHostResume mirrors this.
     */
    public void notifyHostPause() {
        FormController modal = this.modalScreen;
        if (modal != null && modal.screen != null && !(modal instanceof VideoVisitScreen)) {
            modal.onHostPause();
        } else if (this.getTopScreen() != null && !(this.getTopScreen() instanceof VideoVisitScreen)) {
            this.getTopScreen().onHostPause();
        }
    }

    public void notifyHostResume() {
        FormController modal = this.modalScreen;
        if (modal != null && modal.screen != null && !(modal instanceof VideoVisitScreen)) {
            modal.onHostResume();
        } else if (this.getTopScreen() != null && !(this.getTopScreen() instanceof VideoVisitScreen)) {
            this.getTopScreen().onHostResume();
        }
    }

    /**
     * Needs a modal. Walks down to the innermost navigator with a modal: a web modal is dismissed,
     * a child with several screens pops one, and a child with one screen asks it to dismiss the
     * modal when ready.
     */
    public void popActiveModalOrScreen() {
        ScreenNavigator child = this.modalScreen.navigator;
        if (child == null) {
            this.dismissModal();
        } else if (child.modalScreen != null) {
            child.popActiveModalOrScreen();
        } else if (child.getStackDepth() > 1) {
            this.modalScreen.navigator.popScreen(true, false, null);
        } else {
            this.modalScreen.sendWhenReady(this::dismissModal);
        }
    }

    /**
     * Releases every stacked screen's child views, refreshes the modal's navigator or, for a web
     * modal, its fonts, then rebuilds bar sizes and header here.
     */
    public void refreshTheme() {
        TextStyle.setFont(this.titleText, FontStyles.regularBodyFont());
        for (FormController screen : this.screenStack) {
            screen.releaseChildViews();
        }

        FormController modal = this.modalScreen;
        if (modal != null) {
            ScreenNavigator child = modal.navigator;
            if (child != null) {
                child.refreshTheme();
            } else {
                this.applyFonts();
            }
        }

        this.relayoutChrome();
    }

    public void reloadTopScreen() {
        this.screenStack.peek().reload();
    }

    /**
     * Passes the call to the innermost modal navigator; a web modal without one stops it.
     * Otherwise the top screen's field views reset their drop-downs.
     */
    public void setFieldsInteractive(boolean interactive) {
        FormController modal = this.modalScreen;
        if (modal != null) {
            ScreenNavigator child = modal.navigator;
            if (child != null) {
                child.setFieldsInteractive(interactive);
            }

            return;
        }

        if (this.screenStack.size() == 0) {
            return;
        }

        for (FormField field : this.screenStack.peek().screen.fields) {
            View view = field.view;
            if (view != null && view instanceof TdFieldView) {
                ((TdFieldView) view).resetDropDownIf(interactive);
            }
        }
    }

    /**
     * Pops one screen, back to the root, or back to the screen named target. Ignored during any
     * transition or with fewer than two screens; the flag is set before the stack is trimmed so
     * nothing else starts meanwhile. Only the animated path moves screens; with animated false the
     * flags are cleared again.
     */
    public void popScreen(boolean animated, boolean toRoot, String target) {
        if (!this.transitioning && !this.gestureActive) {
            if (this.screenStack.size() < 2) {
                return;
            }

            FieldUtils.hasBlockingDialog(this.hostActivity);
            TdLog.infoChunked(this, " " + this.instanceTag + " popScreen, tooRoot: " + toRoot + " ,target: " + target + " | " + this.screenStack.size());
            this.transitioning = true;
            SdkCore.isAnalyticsEnabled = false;
            if (this.activity != null) {
                this.activity.inputLocked = false;
            }

            if (animated) {
                FormController destination;
                // Walks from the bottom; once target is found, every later screen whose name
                // differs from the top's is removed with its page, so the top stays to slide out.
                // If no screen has that name the pop is abandoned below.
                if (target != null) {
                    destination = null;
                    Iterator<FormController> iterator = this.screenStack.iterator();
                    boolean found = false;
                    while (iterator.hasNext()) {
                        FormController screen = iterator.next();
                        if (found) {
                            if (!this.screenStack.peek().screen.name.equals(screen.screen.name)) {
                                iterator.remove();
                                this.screenContainer.removeView(screen.containerView());
                            }
                            continue;
                        }

                        if (screen.screen.name.equals(target)) {
                            found = true;
                            destination = screen;
                        }
                    }
                } else if (toRoot) {
                    destination = this.screenStack.get(0);
                    // Removes everything between the root and the top, saving fields first: [A, B,
                    // C, D] becomes [A, D].
                    while (1 < this.screenStack.size() - 1) {
                        this.screenContainer.removeView(this.screenStack.get(1).containerView());
                        this.saveScreenFields(this.screenStack.get(1));
                        this.screenStack.removeElementAt(1);
                    }
                } else {
                    destination = this.screenStack.get(this.screenStack.size() - 2);
                }

                if (destination == null) {
                    this.transitioning = false;
                    SdkCore.isAnalyticsEnabled = true;
                    return;
                }

                // The destination is revealed and its fields made focusable before the animation,
                // which runs percent from 100 to 0 over the full duration.
                this.updateBarColor(destination);
                destination.containerView().setVisibility(View.VISIBLE);
                this.setViewsFocusable(destination.fieldViews, true);
                FormController top = this.screenStack.peek();
                this.fromAnimViews = destination.getAnimViews();
                this.toAnimViews = top.getAnimViews();
                this.screenStack.peek().onScreenExited();
                this.updateTransitionDuration();
                this.layoutExitViews(false);
                this.layoutEnterViews(false);
                this.prepareTransitionViews(top, destination);
                destination.getPageView().enableFocus();
                top.getPageView().enableFocus();
                top.getPageView().setBackgroundColor(0);
                ValueAnimator animator = ValueAnimator.ofFloat(100.0F, 0.0F);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(this.transitionDuration);
                FormController previous = destination;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ScreenNavigator.this.transitionPercent = (Float) animation.getAnimatedValue();
                        ScreenNavigator.this.updateTransitionFrame();
                        ScreenNavigator.this.updateBackgroundTransition(previous, top);
                    }
                });
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ScreenNavigator.this.transitioning = false;
                        SdkCore.isAnalyticsEnabled = true;
                        for (View view : ScreenNavigator.this.fromAnimViews) {
                            view.setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        for (View view : ScreenNavigator.this.toAnimViews) {
                            view.setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        View child = ScreenNavigator.this.screenContainer.getChildAt(ScreenNavigator.this.getStackDepth() - 1);
                        ScreenNavigator.this.screenContainer.removeView(child);
                        ScreenNavigator.this.saveScreenFields(top);
                        ScreenNavigator.this.screenStack.pop();
                        ScreenNavigator.this.resetChildTransforms();
                        previous.getPageView().reset();
                        ScreenNavigator.this.setPullToRefresh(previous, true);
                        // After the top page is removed and popped, the destination is restored,
                        // entered with a pop event and given the focusable bar button.
                        previous.getPageView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                        previous.onScreenEntered(ScreenEvent.POP_SCREEN, MapFactory.singletonMap(UpdateSource.FROM_CONTROLLER, top));
                        ScreenNavigator.this.updateFocusability(previous);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
            } else {
                this.transitioning = false;
                SdkCore.isAnalyticsEnabled = true;
            }
        }
    }

    public void pushScreen(FormController screen, boolean animated) {
        this.pushScreenWithCallback(screen, animated, null, null);
    }

    /**
     * Each leaving view counts 2 steps plus 6 overall and each entering view 5 steps plus 12
     * overall, the same sizes layoutExitViews and layoutEnterViews use: 3 leaving and 2 entering
     * views give 6 + 6 + 10 + 12 = 34. The duration is fixed whatever the count.
     */
    public void updateTransitionDuration() {
        this.animationSteps = this.toAnimViews.size() * 2 + 6 + this.fromAnimViews.size() * 5 + 12;
        this.transitionDuration = 1300L;
    }

    /**
     * Pushes a screen unless a transition or gesture runs or the screen is null. The page is
     * inflated and added, the controller attached, flow state copied from the top or reset, the
     * screen loaded and its bar configured, then it goes on the stack. Animated pushes go through
     * a LayoutChangeListener on the page; otherwise one frame at 100 is drawn and finishPush runs
     * at once.
     */
    public void pushScreenWithCallback(FormController screen, boolean animated, Runnable callback, HashMap<String, Object> values) {
        if (!this.transitioning && !this.gestureActive && screen != null) {
            this.activity.drawer.resetState();
            // Drawer swipes stay suppressed until finishPush clears the flag.
            this.activity.drawer.suppressed = true;
            TdLog.infoChunked(this, " " + this.instanceTag + " pushViewController: " + screen.screen.name + " | " + screen.screen.osController + " | " + this.screenStack.size());
            ApiRequest request = screen.navRequest;
            ActionListener listener;
            if (request != null) {
                listener = (ActionListener) request.listenerRef.get();
            } else {
                listener = null;
            }

            if (this.activity != null) {
                this.activity.drawer.setScreenName(screen.screen.name);
            }

            if (screen instanceof VideoVisitScreen) {
                this.launchVideoRoom(screen, listener);
                return;
            }

            this.transitioning = true;
            SdkCore.isAnalyticsEnabled = false;
            int layout = barLayoutFor(screen);
            // Inflating against the container gives the page matching layout params without
            // attaching it yet.
            View view = this.hostActivity.getLayoutInflater().inflate(layout, this.screenContainer, false);
            if (SdkCore.isFirstLaunch && layout != LayoutIds.screen_sticky_footer && view != null) {
                view.setContentDescription(this.hostActivity.getResources().getString(Strings.screen_description));
            }

            this.screenContainer.addView(view);
            FormController previous = this.screenStack.peek();
            this.setPullToRefresh(previous, false);
            this.applyNavOverlay(previous);
            screen.attachTo(this, view);
            // A screen starting a new flow gets fresh state and no request; otherwise it inherits
            // a copy of the previous state and request, merged with the previous screen's saved
            // state when there is one.
            if (screen.screen.params.contains("TDScreenOptionStartNewFlow")) {
                screen.formState = new ScreenState();
                screen.navRequest = null;
            } else {
                ScreenState state = screen.formState = previous.copyState();
                screen.navRequest = previous.navRequest;
                if (previous.savedState != null) {
                    state.mergeFrom(this.screenStack.peek().savedState);
                }
            }

            // Flow progress 0 also resets state, and drops the request unless a biometrics screen
            // is on either side.
            if (screen.screen.progress == 0) {
                screen.formState = new ScreenState();
                if (!(screen instanceof BiometricsViewController) && !(previous instanceof BiometricsViewController)) {
                    screen.navRequest = null;
                }
            }

            // Loaded once the flow's state is in place: screens read it as they load.
            screen.loadScreen(screen.screen);
            // Bar positions are set before the screen is added, so configureScreenBar's
            // single-screen header update still sees the old stack.
            this.configureScreenBar(screen);
            this.screenStack.add(screen);
            if (this.activity != null) {
                this.activity.inputLocked = false;
            }

            this.fadedPrevious = false;
            if (animated) {
                view.addOnLayoutChangeListener(new LayoutChangeListener(this, view, screen, callback, values, listener));
            } else {
                this.transitionPercent = 100.0F;
                this.updateForwardTransition();
                previous.onPauseScreen();
                screen.prepareEntrance();
                this.finishPush(previous, callback, false, values);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }
    }

    /**
     * Runs after a post to the main handler, and first asks the parent navigator to refresh. Each
     * stacked screen matching an incoming screen by name, and on phones also by a different hash,
     * is updated by type: some are replaced by a fresh controller pushed on top, others reload in
     * place. Once the last updated screen lays out with a width, the callback is posted.
     */
    public void refreshScreens(ArrayList<Screen> screens, FormController current, FormController.Callback callback, ScreenEvent event) {
        this.hostActivity.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The parent's refresh posts its own work, so it runs after this one completes.
                if (ScreenNavigator.this.parentNavigator != null) {
                    ScreenNavigator.this.parentNavigator.refreshScreens(screens, current, callback, event);
                }

                FormController refreshed = null;
                for (int i = 0; i < ScreenNavigator.this.screenStack.size(); i++) {
                    FormController existing = ScreenNavigator.this.screenStack.get(i);
                    for (Screen screen : screens) {
                        if (screen.name.equals(existing.screen.name) && (FieldUtils.isTablet() || !java.util.Objects.equals(screen.hashCode, existing.screen.hashCode))) {
                            TdLog.infoChunked(this, " " + ScreenNavigator.this.instanceTag + " refreshing screen on stack: " + existing.screen.name + " | " + existing.screen.osController);
                            Screen updated = screen;
                            // When data is kept in memory the screen is fetched again by
                            // identifier.
                            if (SdkCore.dataStore.dataInMemory) {
                                updated = SdkCore.analytics.getScreenByIdentifier(updated.identifier);
                            }

                            FormController replacement = ScreenNavigator.this.hostActivity.screenFactory.create(updated.osController);
                            replacement.formState = existing.formState;
                            replacement.screenWidth = existing.screenWidth;
                            replacement.screen = updated;
                            boolean wasHidden = true;
                            if (existing instanceof ContainerScreen && existing.screen != null) {
                                // A container screen that is the current one is replaced by
                                // pushing a new controller; one that is not is updated in place
                                // and told its screen changed.
                                if (existing == current) {
                                    ScreenNavigator.this.pushScreen(replacement, true);
                                } else {
                                    existing.screen = updated;
                                    ((ContainerScreen) existing).onScreenUpdated();
                                }
                            } else if (existing instanceof ListScreen && !(existing instanceof DetailScreen) && existing.screen != null) {
                                if (existing == current) {
                                    ScreenNavigator.this.pushScreen(replacement, true);
                                }
                            } else if (existing instanceof LiveAgentChatScreen) {
                                ((LiveAgentChatScreen) existing).switchScreen(updated);
                            } else if (existing instanceof MessageRoomScreen) {
                                // Message room screens are replaced by pushing a new controller.
                                ScreenNavigator.this.pushScreen(replacement, true);
                            } else {
                                // A hidden page is shown while it reloads and hidden again after a
                                // post, so it lays out with the new content.
                                if (existing.containerView().getVisibility() != View.GONE) {
                                    wasHidden = false;
                                }

                                existing.containerView().setVisibility(View.VISIBLE);
                                existing.screen = updated;
                                existing.contentLayout.removeAllViews();
                                existing.footerLayer.removeAllViews();
                                existing.loadScreen(updated);
                                existing.onScreenEntered(event, null);
                                if (updated.params.contains("TDScreenOptionRefreshScrollToTop") && existing.getPageView() != null) {
                                    ScreenNavigator.this.hostActivity.getMainHandler().post(() -> existing.getPageView().smoothScrollTo(0, 0));
                                }

                                if (wasHidden) {
                                    existing.containerView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            existing.containerView().setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            // The saved scroll position is restored after a post, once the
                            // reloaded content exists.
                            ScreenNavigator.this.activity.getMainHandler().post(() -> existing.restoreScroll(existing.savedScrollX, existing.savedScrollY));
                            refreshed = existing;
                        }
                    }
                }

                if (refreshed != null && callback != null) {
                    FormController target = refreshed;
                    refreshed.containerView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Zero-width layouts are skipped; the listener removes itself after
                            // the first real one, so the callback runs once.
                            if (view.getWidth() == 0) {
                                return;
                            }

                            ScreenNavigator.this.hostActivity.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.execute();
                                }
                            });
                            target.containerView().removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the swipe strip back to its resource width; expandSwipeArea widens it to the whole
     * parent.
     */
    public void resetSwipeAreaWidth() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.swipeArea.getLayoutParams();
        params.width = this.hostActivity.getResources().getDimensionPixelSize(Dimens.swipe_area_width);
        this.swipeArea.setLayoutParams(params);
    }

    @Override
    public void onSample() {
        VelocityTracker.pruneOldSamples(this.velocitySamples);
    }

    /**
     * Must run before restoreBackButton, which reads both saved values; the saved params are the
     * nav bar's own layout params.
     */
    public void cacheBackButtonParams() {
        this.savedBackParams = (RelativeLayout.LayoutParams) this.navBar.getLayoutParams();
        this.cloneBackButton(this.backButton);
    }

    public void disableFields() {
        for (FormField field : this.screenStack.peek().screen.fields) {
            View view = field.view;
            if (view != null && view instanceof TdFieldView) {
                view.setEnabled(false);
            }
        }
    }

    /**
     * Widths of 0 or -1, the two values updateHeader sets for a single screen, are left alone; any
     * other width, as left by a transition frame, is recomputed from the current root width and
     * the top screen's ratio. The modal navigator is then updated too.
     */
    public void updateTitleBarWidth() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.titleBar.getLayoutParams();
        int width = params.width;
        if (width != -1 && width != 0) {
            params.width = Math.round((this.rootView.getWidth() - params.leftMargin - params.rightMargin) * this.screenStack.peek().widthRatio);
            this.titleBar.getParent().requestLayout();
        }

        FormController modal = this.modalScreen;
        if (modal != null) {
            ScreenNavigator child = modal.navigator;
            if (child != null) {
                child.updateTitleBarWidth();
            }
        }
    }

    public void enableFields() {
        for (FormField field : this.screenStack.peek().screen.fields) {
            View view = field.view;
            if (view != null && view instanceof TdFieldView) {
                view.setEnabled(true);
            }
        }
    }

    public void expandSwipeArea() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.swipeArea.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.swipeArea.setLayoutParams(params);
    }

    public void restoreBackButton() {
        this.backButton.setImageDrawable(this.backButtonCopy.getDrawable());
        this.backButton.setLayoutParams(new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) this.backButtonCopy.getLayoutParams()));
        this.navBar.setLayoutParams(this.savedBackParams);
    }

    public TDImageButton getBackButton() {
        return this.backButton;
    }

    public TDImageButton getCloseButton() {
        return this.closeButton;
    }

    /**
     * Returns the innermost navigator's scrim, following modals that have their own navigator.
     */
    public View getCurrentAnchorView() {
        if (this.hasModal()) {
            ScreenNavigator child = this.modalScreen.navigator;
            if (child != null) {
                return child.getCurrentAnchorView();
            }
        }

        return this.scrim;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    public void setGlobalAction(Action action) {
        this.overlayBar.setGlobalAction(action);
    }

    public NavBarOverlayLayout getOverlayBar() {
        return this.overlayBar;
    }

    public void setOverlayIconColor(int color) {
        this.overlayBar.setIconColor(color);
    }

    public void setOverlayIconResource(int resource) {
        this.overlayBar.setIconResource(resource);
    }

    public ScreenNavigator getParentNavigator() {
        return this.parentNavigator;
    }

    public RelativeLayout getHeaderBar() {
        return this.navBar;
    }

    public void setOverlayActions(ArrayList<FormField> actions, FormController screen) {
        this.overlayBar.setActions(this.activity, actions, screen);
    }

    public View getNavBackground() {
        return this.navBackground;
    }

    /**
     * Sets the top margin of the screen's refresh layout. Regular screens sit below the full bar
     * height. Container and no-bar screens get a margin that grows as percent falls: 0 at 100, and
     * at 40 with a 168 bar it is 0.6 * 168 = 100.8, kept as bottomOffset and rounded to 101. Test
     * mode stops after the bar colour.
     */
    public void updateScreenMargins(FormController screen) {
        int barHeight = this.hostActivity.getResources().getDimensionPixelSize(Dimens.nav_bar_height);
        ViewGroup.MarginLayoutParams params = screen.refreshLayout.getMarginLayoutParams();
        this.updateBarColor(screen);
        if (MembersSdk.isTestMode()) {
            return;
        }

        if (!(screen instanceof ContainerScreen) && !screen.screen.params.contains("TDScreenOptionNoBar")) {
            screen.bottomOffset = 0.0F;
            params.topMargin = barHeight;
        } else {
            params.topMargin = Math.round(screen.bottomOffset = (100.0F - this.transitionPercent) / 100.0F * barHeight);
        }

        screen.refreshLayout.setMarginLayoutParams(params);
    }

    public RelativeLayout getPageLayout() {
        return this.pageLayout;
    }

    /**
     * A screen without a background colour name uses a fixed colour value.
     */
    public void applyScreenBackground(Screen screen) {
        if (!screen.backgroundColor.isEmpty()) {
            this.setBarColor(ColorUtils.resolveNamedColor(this.hostActivity, screen.backgroundColor), screen.backgroundImage);
        } else {
            this.setBarColor(-1, screen.backgroundImage);
        }
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * Full-screen, container and no-bar screens get colour 0 and a hidden bar background. Others
     * get their colour, blended during a transition from the screen below: with the first entering
     * window at 50, start is 48.5, and at percent 74.25 progress is 25.75 * 100 / 51.5 = 50,
     * halfway. Reads fromAnimViews whenever two or more screens are stacked, so it must be set by
     * then.
     */
    public void updateBarColor(FormController screen) {
        if (!(screen instanceof ContainerScreen) && !screen.screen.params.contains("TDScreenOptionNoBar")) {
            if (screen.fullScreen != 0) {
                this.setBarColor(0, null);
                this.navBackground.setVisibility(View.INVISIBLE);
            } else {
                int color = this.barColorFor(screen);
                if (this.screenStack.size() > 1 && this.fromAnimViews.size() > 0) {
                    int targetColor = this.barColorFor(screen);
                    float start = ((TransitionTag) this.fromAnimViews.get(0).getTag()).startPercent - 1.5F;
                    float progress = (this.transitionPercent - start) * (100.0F / (100.0F - start));
                    color = ColorUtils.blendColors(this.barColorFor(this.screenStack.get(this.screenStack.size() - 2)), targetColor, progress / 100.0F);
                }

                this.setBarColor(color, null);
                this.navBackground.setVisibility(View.VISIBLE);
            }
        } else {
            this.navBackground.setVisibility(View.INVISIBLE);
            this.setBarColor(0, null);
        }
    }

    /**
     * Returns the tallest container height seen so far, so the result never shrinks.
     */
    public int getContainerHeight() {
        if (this.screenContainer.getHeight() > this.maxContentHeight) {
            this.maxContentHeight = this.screenContainer.getHeight();
        }

        return this.maxContentHeight;
    }

    /**
     * Stores where each bar button, margin, spacer weight and title width belong for this screen;
     * translation 0 marks the button updateFocusability focuses. A flow start (progress 0) moves
     * back and close away and shows the menu when the screen has one; a flow screen shows back
     * with spacer weight 1 minus progress / 100, so 30 gives 0.7; progress -1 or a tablet home
     * screen shows one close button. Other negative progress sets no positions here.
     */
    public void configureScreenBar(FormController screen) {
        screen.buttonColor = ColorUtils.resolveNamedColor(this.hostActivity, screen.screen.barColor);
        if (!screen.hasMenuIcon()) {
            screen.menuX = this.hiddenOffset;
        }

        this.navBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (screen.screen.progress != -1 && (!FieldUtils.isTablet() || !screen.screen.params.contains("TDScreenOptionIsHome"))) {
            int progress = screen.screen.progress;
            if (progress == 0) {
                int offset = this.hiddenOffset;
                screen.backX = offset;
                screen.closeX = -offset;
                screen.closeAltX = -offset;
                screen.weight = 0.0F;
                if (screen.hasMenuIcon()) {
                    screen.menuX = 0.0F;
                    if (screen.hasOverlayBar()) {
                        screen.leftMargin = this.innerMargin;
                        screen.rightMargin = this.edgeMargin;
                        screen.weight = 0.0F;
                        screen.widthRatio = 0.0F;
                    } else {
                        screen.leftMargin = this.innerMargin;
                        screen.rightMargin = this.edgeMargin;
                        screen.weight = 0.0F;
                        screen.widthRatio = 1.0F;
                    }
                } else if (screen.hasOverlayBar()) {
                    screen.rightMargin = screen.leftMargin = this.edgeMargin;
                    screen.widthRatio = 0.0F;
                } else {
                    screen.rightMargin = screen.leftMargin = this.edgeMargin;
                    screen.widthRatio = 1.0F;
                }
            } else if (progress > 0) {
                // Only flow screens make the bar readable by accessibility, with the progress as
                // its description.
                this.navBar.setContentDescription(SdkCore.sdkHelper.getLocalizedString("Flow Progress: %s percent", progress));
                this.navBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                screen.backX = 0.0F;
                int offset = this.hiddenOffset;
                screen.closeX = -offset;
                screen.closeAltX = -offset;
                screen.leftMargin = this.innerMargin;
                screen.rightMargin = this.edgeMargin;
                screen.weight = 1.0F - screen.getScreen().progress / 100.0F;
                screen.widthRatio = 1.0F;
            }
        } else {
            int offset = this.hiddenOffset;
            screen.backX = offset;
            screen.menuX = offset;
            if (screen.screen.params.contains("TDScreenOptionNavBarType2")) {
                screen.closeX = -this.hiddenOffset;
                screen.closeAltX = 0.0F;
                screen.widthRatio = 0.0F;
                screen.weight = 1.0F;
            } else {
                screen.closeX = 0.0F;
                screen.closeAltX = -this.hiddenOffset;
                screen.widthRatio = 1.0F;
                screen.weight = 0.0F;
            }

            screen.leftMargin = this.edgeMargin;
            screen.rightMargin = this.innerMargin;
        }

        if (screen.screen.params.contains("TDScreenOptionNavBarLogo")) {
            screen.menuIconAlpha = 1.0F;
        } else {
            screen.menuIconAlpha = 0.0F;
        }

        // With one screen the header is applied here; with more, transition frames apply it.
        if (this.screenStack.size() < 2) {
            this.updateHeader();
        }

        this.updateFocusability(screen);
    }

    /**
     * The bar itself is coloured only when imageMode returns 0 for the image; the background image
     * view is always tinted.
     */
    public void setBarColor(int color, String backgroundImage) {
        if (FieldUtils.imageMode(this.hostActivity, backgroundImage) == 0) {
            this.navBar.setBackgroundColor(color);
        }

        this.navBackground.setColorFilter(color);
    }

    public int getStackDepth() {
        return this.screenStack.size();
    }

    public void setButtonsColor(int color) {
        this.closeButton.setButtonColor(color);
        this.closeButtonAlt.setButtonColor(color);
        this.menuButton.setButtonColor(color);
        this.backButton.setButtonColor(color);
        this.titleBar.setBackgroundColor(color);
    }

    /**
     * Null-returning alternative to peeking the stack, for callers that may run with it empty.
     */
    public FormController getTopScreen() {
        return this.screenStack.isEmpty() ? null : this.screenStack.peek();
    }

    public void setTitleVisibility(int visibility) {
        this.titleBar.setVisibility(visibility);
    }

    public void dismissModal() {
        this.hideModal(true);
    }

    /**
     * Restores the page's own background colour, shows the background view and clears the filter a
     * transition may have set on it.
     */
    public void resetScreenBackground(FormController screen) {
        screen.getPageView().setBackgroundColor(screen.bgColor);
        FrameLayout background = screen.backgroundView;
        if (background != null) {
            background.setVisibility(View.VISIBLE);
        }

        ScreenBackgroundImageView backgroundImage = screen.backgroundView;
        if (backgroundImage != null) {
            backgroundImage.setColorFilter(0);
        }
    }

    // Interpolates between two values by a percentage clamped to 0..100.
    public static float lerp(float from, float to, float percent) {
        if (percent > 100.0F) {
            percent = 100.0F;
        } else if (percent < 0.0F) {
            percent = 0.0F;
        }

        // lerp(10, 30, 25) gives 10 + 20 / 100 * 25 = 15; a percent of 150 is clamped to 100 and
        // gives 30.
        return from + (to - from) / 100.0F * percent;
    }

    /**
     * Callbacks for web-view modals: onViewCreated runs right after inflating and before loading;
     * shouldOverrideUrl decides every url load; onPageStart and onPageDone come only from
     * showWebViewModal.
     */
    public interface WebViewCallback {
        void onViewCreated(View view);

        void onPageStart(View modalView, WebView webView, String url);

        void onPageDone(View modalView, WebView webView, String url);

        boolean shouldOverrideUrl(WebView webView, String url);
    }

    /**
     * Percent window stored as a view's tag for one transition. Forward windows have start below
     * end; mirrored backward windows have start above end.
     */
    public class TransitionTag {
        public float startPercent;
        public float endPercent;
        SlideAnimation animType;

        private TransitionTag(float startPercent, float endPercent, SlideAnimation animType) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
            this.animType = animType;
        }
    }

    /**
     * The forward frame handles FROM_RIGHT, FROM_BOTTOM, TO_LEFT and TO_BOTTOM; the backward frame
     * handles only FROM_LEFT and TO_RIGHT, and other types leave a view untouched inside its
     * window.
     */
    enum SlideAnimation {
        ANIM_FROM_RIGHT,
        ANIM_TO_LEFT,
        ANIM_TO_RIGHT,
        ANIM_FROM_LEFT,
        ANIM_TO_BOTTOM,
        ANIM_FROM_BOTTOM
    }

    // ---------------------------------------------------------------- the bar as a chat screen restyles it (MessageRoomScreen)

    /** The holder of the title in the bar; a chat screen puts its subtitle in it. */
    public LinearLayout getTitleBar() {
        return this.titleBar;
    }

    /** The line along the bar's bottom edge. */
    public View getBottomLine() {
        // Looked up from the root view on every call.
        return this.rootView.findViewById(Ids.nav_bottom_line);
    }

    /** Hides the buttons on the right of the bar; restoreDefaults shows them again. */
    public void clearRightButtons() {
        this.closeButton.setVisibility(View.GONE);
        this.closeButtonAlt.setVisibility(View.GONE);
    }

    /** Marks a new title: a screen reader then reads it out. */
    public void setTitleChanged(boolean changed) {
        if (changed) {
            AccessibilityActions.announce(this.titleText);
        }
    }

    /** Puts the bar back as the top screen has it, after a chat screen restyled it. */
    public void restoreDefaults() {
        this.closeButton.setVisibility(View.VISIBLE);
        this.closeButtonAlt.setVisibility(View.VISIBLE);
        View bottomLine = this.getBottomLine();
        // The bottom line height goes back to its resource value and a layout is requested; the
        // bar colour is then rebuilt from the top screen when there is one.
        bottomLine.getLayoutParams().height = this.activity.getResources().getDimensionPixelSize(Dimens.nav_bottom_line_height);
        bottomLine.requestLayout();
        FormController top = this.getTopScreen();
        if (top != null) {
            this.updateBarColor(top);
        }
    }
}
