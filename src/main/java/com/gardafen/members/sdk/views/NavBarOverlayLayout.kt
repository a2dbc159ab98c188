package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.navigation.FormController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField

/**
 * The bar laid over the navigator's title bar for screens with TDScreenOptionNavBarOverlay. It
 * shows an icon, which runs the global action when tapped, and a row of action fields built by
 * the screen that set them. The navigator fades it in and out with setAlpha.
 */
class NavBarOverlayLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val icon = ImageView(context)
    private val actionsRow = LinearLayout(context)
    private var globalAction: Action? = null
    private var screen: FormController? = null

    init {
        icon.scaleType = ImageView.ScaleType.CENTER
        icon.visibility = GONE
        icon.setOnClickListener { globalAction?.let { action -> screen?.onAction(action, null) } }
        addView(icon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        actionsRow.orientation = LinearLayout.HORIZONTAL
        actionsRow.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        addView(actionsRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    /** The action the icon runs through the screen given to [setActions]. */
    fun setGlobalAction(action: Action?) {
        globalAction = action
    }

    fun setIconResource(resource: Int) {
        icon.setImageResource(resource)
        icon.visibility = if (resource != 0) VISIBLE else GONE
    }

    fun setIconColor(color: Int) {
        icon.setColorFilter(color)
    }

    /** Replaces the action fields with [actions], each built by [screen] into the row. */
    fun setActions(activity: MainActivity, actions: ArrayList<FormField>, screen: FormController) {
        this.screen = screen
        actionsRow.removeAllViews()
        for (field in actions) {
            screen.addFieldView(actionsRow, null, field)
        }
    }

    /** Whether an animation started on this view is still running. */
    fun isAnimating(): Boolean {
        val running = animation ?: return false
        return running.hasStarted() && !running.hasEnded()
    }

    /** Back to the state of a new overlay: no actions, no global action, no running animation, fully opaque. */
    fun reset() {
        clearAnimation()
        actionsRow.removeAllViews()
        globalAction = null
        screen = null
        alpha = 1f
    }
}
