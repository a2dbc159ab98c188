/*
 * Shows an error message in a popup anchored to a view. The constructor inflates the content and
 * configures the popup once. Each show fills in the text, measures the content to place it above
 * the anchor, and schedules an automatic hide. Tapping the content, touching outside or the timer
 * dismisses it. The dismiss listener clears any pending timer and then calls the optional
 * onDismiss.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TDTextView
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import app.resources.LayoutIds

class ErrorPopup(
        private val context: Context,
        private val onDismiss: Function0<Unit>? = null
) {
    companion object {
        /**
         * Auto-hide delay in milliseconds (six seconds).
         */
        private const val AUTO_HIDE_DELAY = 6000L
    }

    /**
     * Only the first padded show uses the fixed 76dp padding, since a view's laid-out height is 0
     * until it has been laid out once.
     */
    private var firstShow: Boolean = true

    private val popup = PopupWindow(context)

    private val handler = Handler(Looper.getMainLooper())

    private val hideRunnable: Runnable = Runnable {
        dismissPopup()
    }

    init {
        View.inflate(context, LayoutIds.error_popup, null).apply {
            TextStyle.setFont(findViewById<TextView>(Ids.error_popup_text), FontStyles.regularFont())
            setOnClickListener(::onViewClicked)
        }.also {
            popup.contentView = it
            popup.elevation = 30f
            // With a background drawable set, this lets a touch outside the popup dismiss it.
            popup.isOutsideTouchable = true
            popup.isFocusable = true
            popup.width = DimensionHelper.getPixelOffset(context, Dimens.error_popup_width)
            popup.setBackgroundDrawable(ContextCompat.getDrawable(
                    context,
                    Drawables.error_popup_background
            ))
            popup.setOnDismissListener {
                // The handler belongs to this popup, so this cancels only its own pending
                // auto-hide, which then cannot fire after a manual dismissal.
                handler.removeCallbacksAndMessages(null)
                onDismiss?.invoke()
            }
        }
    }

    private fun onViewClicked(v: View?) {
        popup.dismiss()
    }

    private fun dismissPopup() {
        popup.dismiss()
    }

    val isShowing: Boolean
        get() = popup.isShowing

    fun show(anchor: View, text: String, pointToText: Boolean, withPadding: Boolean = false) {
        popup.contentView.apply {
            findViewById<TDTextView>(Ids.error_popup_text).text = text
            // Measuring with unspecified specs gives the content's natural size, which the offsets
            // below need before the popup is shown.
            measure(0, 0)
        }.also {
            val bottomExtraPadding = if (withPadding) {
                if (!firstShow) it.height
                else DimensionHelper.dpToPx(context, 76f)
            } else it.measuredHeight
            // A drop-down opens below the anchor, so subtracting the anchor height and the popup
            // height moves it above. Example: an anchor of 48px and content of 100px give -148.
            val yOffset = -anchor.height - bottomExtraPadding

            // Shifts the popup right by half its own width when it should point at the text.
            val xOffset = if (pointToText) it.measuredWidth / 2 else 0

            popup.showAsDropDown(anchor, xOffset, yOffset)

            if (GardafenSdk.isScreenReaderEnabled()) {
                it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }

            if (firstShow) {
                firstShow = false
            }

            // Starts the six-second auto-hide for this show.
            handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY)
        }
    }
}
