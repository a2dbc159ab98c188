/*
 * Shows and dismisses a full-screen authentication overlay that sits above the activity's main
 * content. show builds a new AuthPromptScreen inside a ScreenNavigator on the overlay, makes the
 * overlay visible, hides the main content from accessibility and focus, and can start
 * authentication at once. The overlay's visibility is the shared "shown" state that
 * isOverlayVisible and the guard in show read. The overlay closes either at once through
 * clearIfUnlocked, when its conditions hold, or through fadeOut, whose animation ends in
 * finishDismiss. finishDismiss restores the main content, then runs the pending action or reloads
 * the top screen.
 */
package com.gardafen.members.sdk

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import authprompt.AuthPromptScreen
import app.navigation.ScreenNavigator
import com.gardafen.members.sdk.utils.ContentRelativeLayout
import com.gardafen.members.sdk.utils.FieldUtils
import analytics.ScreenEvent
import app.ui.DeepLinkHelper

class AuthOverlayController(private val activity: MainActivity) {

    /**
     * Length of the fadeOut alpha animation, 500 ms.
     */
    private val animDurationMs: Long = 500
    private var prompt: AuthPromptScreen? = null
    private val overlay: ContentRelativeLayout = activity.findViewById(R.id.gardafen_auth_overlay)

    init {
        // On Android, setting even a null click listener makes the view clickable, so the overlay
        // takes touches instead of passing them to the content below.
        overlay.setOnClickListener(null)
    }

    /**
     * Showing resets alpha to 1, so an overlay left at alpha 0 by an earlier fade does not come
     * back invisible.
     */
    private fun setOverlayVisible(visible: Boolean) {
        if (visible) {
            overlay.visibility = View.VISIBLE
            overlay.alpha = 1f
        } else {
            overlay.visibility = View.GONE
            overlay.alpha = 0f
        }
    }

    private fun updateAlpha(animator: ValueAnimator) {
        val alpha = animator.animatedValue as Float
        overlay.alpha = alpha
    }

    fun show(autoStart: Boolean) {
        // Prevents a second prompt and navigator from being stacked while one is already showing.
        if (isOverlayVisible()) return

        with(activity) {
            // Calls updateTopAppBar(true) only when the bar is shown with a save or edit screen
            // title.
            if (isTopAppBarShown
                && (titleView.text == saveScreenTitle() || titleView.text == editScreenTitle())
            ) {
                updateTopAppBar(true)
            }
            fadeOutFloatingDebugger()
            FieldUtils.hideKeyboard(this)
            // A fresh prompt is made on every show, tied to the screen found by authScreenName.
            prompt = AuthPromptScreen().apply { screen = SdkCore.analytics.getScreenByName(authScreenName()) }
            val screenNavigator = ScreenNavigator(this, overlay).apply {
                layoutLocked = true
                addScreenView(prompt)
                updateScreenMargins(prompt)
                setBarColor(Color.TRANSPARENT, null)
                navBackground.visibility = View.GONE
            }
            setOverlayVisible(true)
            val entrySource = SdkCore.analytics.getScreenByName(authScreenName())
            prompt?.bindScreen(entrySource)
            prompt?.onScreenEntered(ScreenEvent.AUTH_PROMPT, null)

            // Keeps screen readers and focus on the overlay. clearIfUnlocked and finishDismiss
            // undo both settings.
            activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
            activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
            updateDebugMenu()
            // Without autoStart or biometric hardware, the prompt is shown but does not start
            // authenticating.
            if (autoStart && biometricManager.isHardwareAvailable()) {
                prompt?.startAuthentication()
            }
        }
    }

    fun isOverlayVisible() = overlay.visibility == View.VISIBLE

    fun pausePrompt() {
        prompt?.onPauseScreen()
    }

    fun resumePrompt() {
        prompt?.onResumeScreen()
    }

    /**
     * Removes the overlay at once, with no fade, only when every check passes: auth is not
     * bypassed, a config exists with biometrics enabled, and the activity is neither
     * authenticating nor awaiting a result, with no update pending. Otherwise it does nothing.
     */
    fun clearIfUnlocked() {
        val user = SdkCore.analytics.getConfig()
        if (!FieldUtils.isAuthBypassed()) {
            if (user != null && user.hasBiometricsEnabled()) {
                if (!activity.isAuthenticating && !SdkCore.isPendingUpdate && !activity.isAwaitingResult) {
                    overlay.removeAllViews()
                    setOverlayVisible(false)
                    activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
                    activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
                }
            }
        }
    }

    fun fadeOut() {
        // Analytics stays off for the whole fade and is turned back on in finishDismiss.
        SdkCore.isAnalyticsEnabled = false
        activity.biometricManager.cancel()

        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = animDurationMs
        animator.addUpdateListener { animator -> updateAlpha(animator) }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            // Android calls onAnimationEnd after a cancel as well, so dismissal finishes even if
            // the fade is cut short.
            override fun onAnimationEnd(animation: Animator) {
                finishDismiss()
            }
        })
        animator.start()
    }

    fun finishDismiss() {
        SdkCore.isAnalyticsEnabled = true
        setOverlayVisible(false)
        overlay.removeAllViews()
        activity.mainContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
        activity.mainContent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        with(activity) {
            updateDebugMenu()
            DeepLinkHelper.handleDeepLink(this, null)
            // A pending action runs once and is then cleared. Only when none is set is the top
            // screen reloaded.
            if (pendingAction != null) {
                pendingAction?.run()
                pendingAction = null
            } else {
                rootNavigator.getTopScreen()?.reload()
            }
        }
    }
}
