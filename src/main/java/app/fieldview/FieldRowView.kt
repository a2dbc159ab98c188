/*
 * Builds one form row from an inflated layout holding a title, subtitle and details text view, a
 * leading icon and a trailing carrot icon, then exposes setters that change the text, fonts,
 * colors, visibility and sizing of each piece. The constructor must inflate before the lookups,
 * because every view field is found among the inflated children. The default fonts are applied
 * only after those fields are assigned. Link taps in the details text go to the ScreenCallbacks
 * given at construction, and after that the setters can be called in any order.
 */
package app.fieldview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import app.forms.applyLinks
import app.resources.Ids
import app.resources.LayoutIds
import app.screens.ScreenCallbacks
import app.ui.DimensionHelper
import app.ui.FontStyles
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TDTextView

class FieldRowView : ConstraintLayout {
    private val controllerActions: ScreenCallbacks

    private val titleView: TDTextView
    private val subtitleView: TDTextView
    private val detailsView: TDTextView

    private val iconView: ImageView
    private val carrotIconImageView: ImageView

    /**
     * Exposes the carrot icon only as a plain View, so outside code needs a cast to reach
     * ImageView-specific calls.
     */
    val carrotIconView: View
        get() = carrotIconImageView

    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        controllerActions: ScreenCallbacks
    ) : super(context, attrs, defStyleAttr) {
        this.controllerActions = controllerActions

        // Inflates with this row as the parent, so the children become part of this row and the
        // findViewById calls below can find them.
        inflate(context, LayoutIds.fieldRowView, this)

        titleView = findViewById(Ids.titleTdTextView)
        subtitleView = findViewById(Ids.subtitleTdTextView)
        detailsView = findViewById(Ids.detailsTdTextView)

        iconView = findViewById(Ids.iconImageView)
        carrotIconImageView = findViewById(Ids.carrotIconImageView)

        // Initialize fonts
        setTitleFont(FontStyles.regularFont().withMediumBodySize(context))
        setSubtitleFont(FontStyles.regularFont().withRegularBodySize(context))
        setDetailsFont(FontStyles.regularFont().withRegularBodySize(context))

        // Marks the row itself as important for accessibility, so accessibility services treat it
        // as a node.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun toggleCarrot() {
        // Turns the icon by half a turn and wraps at 360: 0 becomes 180, and 180 becomes 0 again
        // (360 % 360). A start of 90 alternates between 270 and 90.
        carrotIconImageView.rotation = (carrotIconImageView.rotation + 180) % 360
    }

    fun setCarrotIconColorFilter(color: Int) {
        carrotIconImageView.setColorFilter(color)
    }

    fun setCarrotIconVisible(visible: Boolean) {
        carrotIconImageView.visibility = if (visible) VISIBLE else GONE
    }

    fun setDetails(text: String?) {
        detailsView.text = text
    }

    fun setDetailsFont(font: TextStyle) {
        TextStyle.setFont(detailsView, font)
    }

    fun setDetailsGravity(gravity: Int) {
        detailsView.gravity = gravity
    }

    fun setDetailsLinks(links: List<FieldLink>) {
        // The callbacks stored at construction receive the actions of the applied links.
        detailsView.applyLinks(links, controllerActions = controllerActions)
    }

    fun setDetailsTextColor(@ColorInt color: Int) {
        detailsView.setTextColor(color)
    }

    fun setDetailsVisible(visible: Boolean) {
        detailsView.visibility = if (visible) VISIBLE else GONE
    }

    fun setIconColorFilter(@ColorInt color: Int) {
        iconView.setColorFilter(color)
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier looks up a drawable by name in this app's package and yields 0 when none
        // matches.
        val resId = getResources().getIdentifier(resourceName, "drawable", context.packageName)
        // On 0 the current icon stays as it was rather than being cleared.
        if (resId != 0) {
            iconView.setImageResource(resId)
        }
    }

    fun setIconVisible(visible: Boolean) {
        iconView.visibility = if (visible) VISIBLE else GONE
    }

    fun setIconWidth(width: Int) {
        val layoutParams = iconView.getLayoutParams()
        // The given width goes through DimensionHelper.dpToPx before it is stored on the icon's
        // existing layout params.
        layoutParams.width = DimensionHelper.dpToPx(context, width)
    }

    fun setSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
    }

    fun setSubtitleFont(font: TextStyle) {
        TextStyle.setFont(subtitleView, font)
    }

    fun setSubtitleGravity(gravity: Int) {
        subtitleView.gravity = gravity
    }

    fun setSubtitleRelativeWidth(width: Float) {
        // The cast requires the subtitle's parent to be a ConstraintLayout.
        val layoutParams = subtitleView.layoutParams as LayoutParams
        // This is a fraction of the parent width, such as 0.5 for half. ConstraintLayout applies
        // it only when the view's width is a percent match-constraint width.
        layoutParams.matchConstraintPercentWidth = width
        // Assigning the params back and then invalidating and requesting layout makes the new
        // percentage take effect.
        subtitleView.layoutParams = layoutParams

        subtitleView.invalidate()
        subtitleView.requestLayout()
    }

    fun setSubtitleStartMargin(margin: Int) {
        val layoutParams = subtitleView.layoutParams as LayoutParams
        // marginStart is in pixels and is stored as given, unlike setIconWidth, which converts its
        // value.
        layoutParams.marginStart = margin
    }

    fun setSubtitleTextColor(@ColorInt color: Int) {
        subtitleView.setTextColor(color)
    }

    fun setSubtitleVisible(visible: Boolean) {
        subtitleView.visibility = if (visible) VISIBLE else GONE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setTitleFont(font: TextStyle) {
        TextStyle.setFont(titleView, font)
    }

    fun setTitleStartMargin(margin: Int) {
        val layoutParams = titleView.layoutParams as LayoutParams
        layoutParams.marginStart = margin
    }

    fun setTitleVisible(visible: Boolean) {
        titleView.visibility = if (visible) VISIBLE else GONE
    }
}
