package app.fieldview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import app.forms.applyPadding
import app.resources.ColorRes
import app.resources.Dimens
import app.screens.ScreenCallbacks as FieldControllerActions
import app.typography.FieldRenderer
import app.ui.ColorUtils as ColorResolver
import app.ui.DimensionHelper
import app.ui.FontStyles
import app.ui.FormDataParser
import app.ui.FormFieldView as FormField
import com.gardafen.members.sdk.data.FieldStyle
import com.gardafen.members.sdk.data.FormField as T7FormField
import com.gardafen.members.sdk.views.Padding

/**
 * A form field that renders a list of items dynamically parsed from its style metadata.
 *
 * Each list item can take one of two types:
 * - [FieldStyle.ItemType.ITEM]: a [FieldRowView] with optional icon, title, subtitle, details, links, and carrot icon.
 * - [FieldStyle.ItemType.DIVIDER]: a styled horizontal rule.
 *
 * Optionally supports a collapsible mode (driven by `TDFieldOptionCollapsible` and
 * `TDFieldOptionNotCollapsed` params) where header rows can be tapped to show or hide
 * the other list items.
 *
 * The list container itself is styled via the parsed [FieldStyle]'s border color,
 * corner radius, border width, and color properties.
 *
 * List fields have no value of their own.
 */
class FieldListView(
    context: Context,
    override val field: T7FormField,
    private val controllerActions: FieldControllerActions
) : LinearLayout(context), FormField {

    /**
     * A list carries no value, so reads return null and writes, commit and refresh do nothing.
     */
    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) {}
    override fun commit() {}
    override fun refresh() {}
    /**
     * Spacing comes from the top and side margins set in init instead.
     */
    override fun getBottomMargin(): Int = 0

    /// Tracks all views in this list that have collapsible carrots.
    private val carrotViews: MutableList<View> = mutableListOf()

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            val margin = DimensionHelper.getPixelOffset(context, Dimens.fieldMarginHorizontal)
            val marginTop = DimensionHelper.getPixelOffset(context, Dimens.fieldMarginTop)
            setMargins(margin, marginTop, margin, 0)
        }
        orientation = VERTICAL

        val style = FormDataParser.parse(field.data)

        // Style the container view with border, corner radius, and background color
        val borderDrawable = GradientDrawable().apply {
            setStroke(
                style.borderWidth?.let { DimensionHelper.dpToPx(context, it.toInt()) } ?: DimensionHelper.getPixelOffset(context, Dimens.borderWidthDefault),
                style.borderColor?.let { ColorResolver.resolveNamedColor(context, it) } ?: Color.BLACK
            )
            // The corner radius is also truncated to whole dp, so 8.7 becomes 8 dp.
            cornerRadius = style.cornerRadius?.let { cr -> DimensionHelper.dpToPx(context, cr.toInt()).toFloat() } ?: DimensionHelper.getPixelOffset(context, Dimens.cornerRadiusDefault).toFloat()

            // Check for background color
            style.color?.let { colorName ->
                val backgroundColor = ColorResolver.resolveNamedColor(context, colorName)
                setColor(backgroundColor)
            }
        }
        background = borderDrawable

        val isCollapsible = field.params.contains("TDFieldOptionCollapsible")
        // Unless this flag is present the list starts collapsed, but only together with
        // TDFieldOptionCollapsible.
        val isInitiallyCollapsed = !field.params.contains("TDFieldOptionNotCollapsed")

        // Add individual items
        style.items?.forEach { item ->
            val padding = item.padding?.let { Padding(it) }

            // Item types other than ITEM and DIVIDER have no branch and add no view.
            when (item.type) {
                FieldStyle.ItemType.ITEM.value -> {
                    val listItemView = FieldRowView(context, controllerActions = controllerActions)

                    // Configure title
                    val title = item.title
                    if (title != null) {
                        listItemView.setTitle(title.text)
                        title.params?.let { titleParams ->
                            if (titleParams.contains("bold")) {
                                // Only the title also switches to the medium body size; bold
                                // subtitles and details keep their current size.
                                listItemView.setTitleFont(
                                    FontStyles
                                        .mediumFont()
                                        .withMediumBodySize(context)
                                )
                            }
                        }
                    } else {
                        // Hide title if not provided
                        listItemView.setTitleVisible(false)
                    }

                    // Configure subtitle
                    val subtitle = item.subtitle
                    if (subtitle != null) {
                        listItemView.setSubtitle(subtitle.text)
                        subtitle.params?.let { subtitleParams ->
                            if (subtitleParams.contains("bold")) {
                                listItemView.setSubtitleFont(FontStyles.mediumFont())
                            }
                        }
                        subtitle.textAlignment?.let { alignment ->
                            if (!alignment.isBlank()) {
                                listItemView.setSubtitleGravity(gravityFor(alignment))
                            }
                        }
                        // A blank color name counts as absent and falls back to the default text
                        // color.
                        val subtitleColor = subtitle.textColor?.let { if (it.isBlank()) null else it }
                        val resolvedColor = if (subtitleColor != null) {
                            ColorResolver.resolveNamedColor(context, subtitleColor)
                        } else {
                            ContextCompat.getColor(context, ColorRes.defaultTextColor)
                        }
                        listItemView.setSubtitleTextColor(resolvedColor)
                        // The relative width passes through Double before becoming a Float,
                        // whatever numeric type it is parsed as.
                        subtitle.relativeWidth?.let { listItemView.setSubtitleRelativeWidth(it.toDouble().toFloat()) }
                    } else {
                        // Hide subtitle if not provided
                        listItemView.setSubtitleVisible(false)
                    }

                    // Configure details
                    val details = item.details
                    if (details != null) {
                        listItemView.setDetails(details.text)
                        details.params?.let { detailsParams ->
                            if (detailsParams.contains("bold")) {
                                listItemView.setDetailsFont(FontStyles.mediumFont())
                            }
                        }
                        details.textAlignment?.let { alignment ->
                            if (!alignment.isBlank()) {
                                listItemView.setDetailsGravity(gravityFor(alignment))
                            }
                        }
                        // Resolve and apply text color
                        val detailsColor = details.textColor?.let { if (it.isBlank()) null else it }
                        val resolvedColor = if (detailsColor != null) {
                            ColorResolver.resolveNamedColor(context, detailsColor)
                        } else {
                            ContextCompat.getColor(context, ColorRes.defaultTextColor)
                        }
                        listItemView.setDetailsTextColor(resolvedColor)
                        // Configure structured links
                        details.links?.let { links ->
                            if (links.isNotEmpty()) {
                                listItemView.setDetailsLinks(links)
                            }
                        }
                    } else {
                        // Hide details if not provided
                        listItemView.setDetailsVisible(false)
                    }

                    // Configure icon
                    val icon = item.icon
                    if (icon != null) {
                        // Set icon image from resource name
                        icon.name?.let { iconName -> listItemView.setIconFromResourceName(iconName) }

                        // Apply width if provided
                        icon.width?.let { width ->
                            width.toDoubleOrNull()?.let { w ->
                                listItemView.setIconWidth(w.toInt())
                            }
                        }

                        // Resolve and apply color filter color
                        val iconColor = icon.color?.let { if (it.isBlank()) null else it }
                        iconColor?.let { colorName ->
                            val color = ColorResolver.resolveNamedColor(context, colorName)
                            listItemView.setIconColorFilter(color)
                        }

                        // Align text with icon if padding is provided
                        padding?.let { p ->
                            val margin = DimensionHelper.dpToPx(context, p.left)
                            // The icon's left padding becomes the text start margin. The same
                            // padding is also applied to the row as a whole further down.
                            listItemView.setTitleStartMargin(margin)
                            listItemView.setSubtitleStartMargin(margin)
                        }
                    } else {
                        // Hide icon if not provided
                        listItemView.setIconVisible(false)
                    }

                    // Apply padding
                    padding?.let { listItemView.applyPadding(it) }

                    // In a collapsible list, header items get a carrot and toggle the other items
                    if (isCollapsible && (item.isHeader == true)) {
                        // Registering the header here keeps it out of setCollapsedVisibility.
                        carrotViews.add(listItemView)

                        listItemView.setCarrotIconVisible(true)
                        listItemView.setCarrotIconColorFilter(ContextCompat.getColor(context, ColorRes.carrotColor))
                        // Starting collapsed flips the carrot once, so its state matches the
                        // hidden items set at the end of init.
                        if (isInitiallyCollapsed) {
                            listItemView.toggleCarrot()
                        }

                        listItemView.setOnClickListener {
                            toggleCollapsed(this, listItemView, this)
                        }
                    }

                    addView(listItemView)
                }

                FieldStyle.ItemType.DIVIDER.value -> {
                    val divider = View(context)

                    // A missing height falls back to the default divider height. A given height is
                    // truncated to whole dp.
                    val dividerHeight = item.height?.let { h -> DimensionHelper.dpToPx(context, h.toInt()) }
                        ?: DimensionHelper.getPixelOffset(context, Dimens.dividerHeightDefault)

                    val lp = MarginLayoutParams(LayoutParams.MATCH_PARENT, dividerHeight)

                    // Apply padding
                    padding?.let { p ->
                        lp.setMargins(
                            DimensionHelper.dpToPx(context, p.left),
                            DimensionHelper.dpToPx(context, p.top),
                            DimensionHelper.dpToPx(context, p.right),
                            DimensionHelper.dpToPx(context, p.bottom),
                        )
                    }

                    divider.layoutParams = lp

                    // Style divider with the border color from the list style
                    val dividerColor = style.borderColor
                        ?.takeIf { !it.isBlank() }
                        ?.let { ColorResolver.resolveNamedColor(context, it) }
                        ?: Color.BLACK
                    divider.setBackgroundColor(dividerColor)

                    addView(divider)
                }
            }
        }

        // Start with the non-header items hidden
        if (isCollapsible && isInitiallyCollapsed && carrotViews.isNotEmpty()) {
            setCollapsedVisibility(false)
        }

        // The field is linked to this view only after all item views have been added.
        field.view = this
    }

    /// Hides all item views that are not collapsible headers, or toggles their visibility when [expanded] is true.
    private fun setCollapsedVisibility(expanded: Boolean) {
        for (view in children) {
            // Membership in carrotViews marks a header, and headers are never hidden.
            if (view !in carrotViews) { // Skip collapsible section view (e.g. headers)
                // With expanded = false every non-header child ends up GONE. With true, each
                // child's current visibility is inverted, so repeated taps alternate the state.
                view.visibility = if (expanded && !view.isVisible) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so any other value, including "Right", aligns to the
     * start.
     */
    private fun gravityFor(alignment: String) = when (alignment) {
        "right" -> Gravity.END
        "center" -> Gravity.CENTER
        else -> Gravity.START
    }

    /// Toggles a collapsible header view.
    private fun toggleCollapsed(
        components: ViewGroup,
        carrotView: FieldRowView,
        listView: FieldListView
    ) {
        // Assumes the list is already attached; a detached list has a null parent and this cast
        // throws. The transition is started on the parent so that siblings shifting with this
        // list's height change animate too.
        val parent = components.parent as ViewGroup

        // Must run before the carrot and visibility changes below, because beginDelayedTransition
        // captures the starting state of the scene at this point.
        TransitionManager.beginDelayedTransition(
            parent,
            TransitionSet()
                .addTransition(
                    AutoTransition().apply {
                        duration = 200
                    }
                ).addTransition(
                    ChangeTransform().apply {
                        duration = 200
                        interpolator = AccelerateInterpolator()
                        // Only the carrot icon gets the 200 ms accelerating transform change,
                        // while AutoTransition covers fades and bounds of the whole parent.
                        addTarget(carrotView.carrotIconView)
                    }
                )
        )

        carrotView.toggleCarrot()
        // Passing true toggles rather than expands. Every non-header child flips between VISIBLE
        // and GONE, including dividers and the items under other headers.
        listView.setCollapsedVisibility(true)
    }

    companion object {
        /// Renders a FieldListView into the given container.
        fun render(
            context: Context,
            container: ViewGroup,
            field: T7FormField,
            position: Int,
            controllerActions: FieldControllerActions
        ): Boolean {
            val listView = FieldListView(context, field, controllerActions)
            FieldRenderer.addToParent(listView, container, position)
            // Field padding is applied only when the container is a ConstraintLayout; other
            // containers get the view attached without it.
            when (container) {
                // Only apply field padding to ConstraintLayout-backed fields
                is ConstraintLayout -> FieldRenderer.applyPadding(context, field)
            }
            // Rendering always reports success.
            return true
        }
    }
}
