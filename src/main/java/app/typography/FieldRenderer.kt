/*
 * Turns form field models into Android views, places them in a parent layout, and then wires ids,
 * styling, accessibility text, tags and click handling onto each created view. fits is the entry
 * point: it picks a view factory from field.type and then runs the shared post-processing on
 * whatever view the factory stored in field.view. layoutContainer calls fits for every child of a
 * container first, so all child views and ids exist before it builds one ConstraintSet from each
 * child's FieldLayout2 and applies it once. reset reorders the root's direct field views to follow
 * the "main" section of the screen layout. The ViewPlacer companion packs views into shared rows
 * and works out margins from padding, density and the base font size.
 */
package app.typography

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import field.FieldActionEvent as FieldEvent
import app.fieldview.FieldListView
import app.forms.ActionEventStateActions
import app.forms.setTags
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import com.gardafen.members.sdk.views.chat.ChatMessageBubble as MessageRoomBubbleView
import app.navigation.FormController
import app.resources.Dimens
import app.resources.Drawables
import app.resources.Ids
import com.gardafen.members.sdk.views.LabelTextView as SectionFieldView
import app.screens.ScreenCallbacks
import app.ui.FormFieldView as FieldBoundView
import app.ui.TdLog
import app.ui.ViewUtils
import app.ui.ColorUtils.resolveNamedColor
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Section
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.AvatarTitleView
import com.gardafen.members.sdk.views.CarouselField
import com.gardafen.members.sdk.views.CarouselFieldView
import com.gardafen.members.sdk.views.CheckCellView
import com.gardafen.members.sdk.views.CheckboxFieldView2
import com.gardafen.members.sdk.views.ChipFieldView
import com.gardafen.members.sdk.views.ChipFieldView as ChipsFieldView
import com.gardafen.members.sdk.views.ClickableFieldView
import com.gardafen.members.sdk.views.SpinnerFieldView as CountFieldView
import com.gardafen.members.sdk.views.CtaView
import com.gardafen.members.sdk.views.DividerView
import com.gardafen.members.sdk.views.FabView
import com.gardafen.members.sdk.views.FieldImageView
import com.gardafen.members.sdk.views.FieldTextView
import com.gardafen.members.sdk.views.FooterIconButtonView
import com.gardafen.members.sdk.views.FormButtonView
import com.gardafen.members.sdk.views.FormTextLabelView as FormLabelView
import com.gardafen.members.sdk.views.FormTextFieldView
import com.gardafen.members.sdk.views.HtmlTextFieldView
import com.gardafen.members.sdk.views.IconButtonView
import com.gardafen.members.sdk.views.OptionListView as ListFieldView
import com.gardafen.members.sdk.views.TextFieldView as MapFieldView
import com.gardafen.members.sdk.views.MenuButtonView
import com.gardafen.members.sdk.views.MultiResponseFieldView
import com.gardafen.members.sdk.views.OptionListView
import com.gardafen.members.sdk.views.PeopleLoveView
import com.gardafen.members.sdk.views.PhotoFieldView
import com.gardafen.members.sdk.views.PhotoPicker as PhotoPickerFieldView
import com.gardafen.members.sdk.views.RadioButtonsFieldView
import com.gardafen.members.sdk.views.FormTextLabelView as ReadOnlyFieldView
import com.gardafen.members.sdk.views.SegmentedControl
import com.gardafen.members.sdk.views.SelectableCellView
import com.gardafen.members.sdk.views.SelectableCellView as SelectionFieldView
import com.gardafen.members.sdk.views.SettingsButtonView
import com.gardafen.members.sdk.views.SignatureFieldView
import com.gardafen.members.sdk.views.SliderFieldView
import com.gardafen.members.sdk.views.SurveyRatingView
import com.gardafen.members.sdk.views.SwitchCellView
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.DateTimeFieldView
import com.gardafen.members.sdk.views.TextFieldView
import com.gardafen.members.sdk.views.ToggleFieldView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.calendar.CalendarPickerField
import com.gardafen.members.sdk.views.calendar.CalendarPickerFormField
import com.gardafen.members.sdk.views.chat.ChatLabelView
import com.gardafen.members.sdk.views.chat.ParticipantJoinView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Renders fields for one FormController and serves as the FieldFitChecker that container factories
 * call back into, since FieldContainerLayout.create and CarouselField.attach are both given this
 * instance.
 */
class FieldRenderer(
    val activity: MainActivity,
    val viewController: FormController
) : FieldFitChecker {
    /**
     * Points to the same controller object through its ScreenCallbacks type, which is the narrower
     * type some factories take in place of the full FormController.
     */
    private val controller: ScreenCallbacks = viewController

    /**
     * Read from the current display metrics on every access, so each dp conversion uses the
     * current density; at density 2.0, for example, 16 dp becomes 32 px.
     */
    private val density get() = activity.resources.displayMetrics.density

    /**
     * Builds a plain text label, or an image label when the field has an image, and hands it to
     * placeField. Margins and padding are set only when placeField reports that the view became a
     * direct child of the parent or started a new row. A view that joins an existing row keeps the
     * layout that row gave it.
     */
    private fun addTextField(field: FormField, parent: ViewGroup, index: Int): Boolean {
        // An empty title becomes a single space before either label view is built, so neither view
        // is built with an empty title.
        if (field.title.isEmpty()) field.title = " "

        val view: View
        // Only the label without an image gets the controller; the image variant is built from the
        // activity and the field alone.
        if (field.image.isEmpty())
            view = FormTextLabelTextView(activity, field, controller)
        else
            view = FormTextLabelView(activity, field)
        val added = ViewPlacer.placeField(activity, parent, index, view, field)
        if (added) {
            // The default gap is twelve times the base font size, rounded; with a base size of 1.5
            // it is 18.
            field.topMargin = (GardafenSdk.baseFontSize * 12).roundToInt()
            // On a screen without a title, a non-footer field whose view is the only child of the
            // content layout drops its top margin, so the first item starts flush with the top.
            if (viewController.screen.title.isEmpty() && !field.isFooter()) {
                val root = viewController.contentLayout
                if (root != null && root.childCount == 1)
                    field.topMargin = 0
            }
            // Inside a container the constraint set positions the view, so a top margin here would
            // only add unwanted space.
            if (parent is FieldContainerLayout) field.topMargin = 0
            // Must run after the margin decisions above, because applyPadding adds field.topMargin
            // into the view's top margin.
            ViewPlacer.applyPadding(activity, field)
        }
        return added
    }

    /**
     * Returns whatever the chosen factory reported about adding its view directly to root.
     * Afterwards it finishes any view now stored in field.view: it sets an id, applies style and
     * background, sets the first-launch content description, registers the view, attaches
     * listeners and tags, and applies the hidden and dismiss-keyboard options.
     */
    override fun fits(root: ViewGroup, index: Int?, field: FormField): Boolean {
        // A null index becomes -1, which the factories receive as append; ViewGroup.addView with
        // index -1 adds the view at the end.
        val i = index ?: -1
        var added = false

        // Conditional dropdown fields lose their vertical padding. The padding object is changed
        // in place, so the field keeps this change on later renders.
        if (field.params.contains("DropdownConditional")
            || field.params.contains("DropdownConditionalSwitch")
        ) {
            val padding = field.padding
            padding.top = 0f
            padding.bottom = 0f
            field.topMargin = 0
        }

        // Set before any factory runs, so factories that read field.topMargin start from the
        // bottom margin of the last view already in root.
        field.topMargin = ViewUtils.getLastBottomMargin(root)
        // A type with no branch adds nothing and leaves added false. The steps below then act only
        // if field.view was already set.
        when (field.type) {
            "callToActionButton" ->
                added = CtaView.bindField(activity, root, field, i)

            "formTextField" ->
                added = TdFieldView.attachTo(activity, root, field, i, viewController)

            "formDateTimePicker" ->
                added = placeField(activity, root, i, DateTimeFieldView(activity, field), field)

            "text" -> added = addTextField(field, root, i)

            FormLabelView.typeName ->
                added = FormLabelView.attach(activity, root, field, i, controller)

            CheckboxFieldView2.containerTag ->
                added = CheckboxFieldView2.place(activity, root, field, i, controller)

            RadioButtonsFieldView.typeName ->
                added = RadioButtonsFieldView.attach(activity, root, field, i, controller)

            FooterIconButtonView.TYPE_NAME ->
                added = FooterIconButtonView.create(activity, root, field, i)

            ToggleFieldView.TYPE_NAME ->
                added = ToggleFieldView.attach(activity, root, field, i)

            "photoPicker" ->
                added = PhotoPickerFieldView.create(activity, root, field, i, viewController)

            FormTextFieldView.typeName ->
                added = FormTextFieldView.attach(activity, root, field, i)

            "formImage" ->
                added = PhotoFieldView.attach(activity, root, field, i)

            SurveyRatingView.surveyFormName ->
                added = SurveyRatingView.attachTo(activity, root, field, i)

            SectionFieldView.typeName ->
                added = SectionFieldView.attach(activity, root, field, i, controller)

            SelectableCellView.typeName ->
                added = SelectableCellView.create(activity, root, field, i)

            SwitchCellView.typeName ->
                added = SwitchCellView.attach(activity, root, field, i)

            CheckCellView.cellType ->
                added = CheckCellView.attach(activity, root, field, i)

            MultiResponseFieldView.cellType2 ->
                added = MultiResponseFieldView.render(activity, root, field, i, viewController)

            "bar" ->
                added = addBar(field, root, i)

            FormButtonView.buttonType ->
                added = FormButtonView.create(activity, root, field, i)

            CarouselFieldView.typeName ->
                added = CarouselFieldView.attach(activity, root, field, i)

            "webImage" ->
                added = WebImageView.attach(activity, root, field, i)

            "image" ->
                added = FieldImageView.attachTo(activity, root, field, i, viewController)

            PeopleLoveView.tag ->
                added = PeopleLoveView.create(activity, root, field, i)

            SettingsButtonView.TAG ->
                added = SettingsButtonView.create(activity, root, field, i)

            HtmlTextFieldView.htmlType ->
                added = HtmlTextFieldView.create(activity, root, field, i)

            "mapViewField" ->
                added = TextFieldView.attach(activity, root, field, i)

            MapFieldView.TYPE_NAME ->
                added = MapFieldView.attach(activity, root, field, i)

            SliderFieldView.TYPE_NAME ->
                added = SliderFieldView.create(activity, root, field, i)

            "segmentControlField" ->
                added = SegmentedControl.bind(activity, root, field, i)

            ListFieldView.typeName ->
                added = ListFieldView.create(activity, root, field, i, viewController)

            CountFieldView.TYPE_NAME ->
                added = CountFieldView.attach(activity, root, field, i)

            SignatureFieldView.TYPE_NAME ->
                added = SignatureFieldView.attach(activity, root, field, i, viewController)

            ChipsFieldView.TYPE_NAME ->
                added = ChipsFieldView.create(activity, root, field, i, controller)

            DividerView.TAG -> added = DividerView.addTo(activity, root, field, i)
            MenuButtonView.TAG -> added = MenuButtonView.create(activity, root, field, i)
            OptionListView.typeName ->
                added = OptionListView.create(activity, root, field, i, controller)

            IconButtonView.typeName ->
                added = IconButtonView.insertInto(activity, root, field, i)

            ReadOnlyFieldView.typeName ->
                added = ReadOnlyFieldView.attach(activity, root, field, i, controller)

            "messageRoomBubble" ->
                added = MessageRoomBubbleView.attach(activity, root, field, i, viewController)

            "suggestionChips" ->
                added = ChipFieldView.create(activity, root, field, i, controller)

            CalendarPickerFormField.typeName ->
                added = CalendarPickerFormField.create(activity, root, field, i, controller)

            CalendarPickerField.slotsKey ->
                added = CalendarPickerField.attachTo(activity, root, field, i, controller)

            SelectionFieldView.typeName ->
                added = SelectionFieldView.create(activity, root, field, i)

            "dateDelimiter" -> added = ChatLabelView.attach(activity, root, field, i, controller)
            "unread_message" -> added = UnreadMessageView.attach(activity, root, field, i)
            "personThumbnail" -> added = AvatarTitleView.attachTo(activity, root, field, i)
            "borderedPanel" -> added = FieldListView.render(activity, root, field, i, controller)
            "container" ->
                added = FieldContainerLayout.create(activity, root, field, i, this)
            "containerSpacer" ->
                added = ClickableFieldView.attach(activity, root, field, i)

            // The carousel also gets this renderer so it can render its pages' fields.
            CarouselField.containerTag ->
                added = CarouselField.attach(activity, root, field, i, this)

            "systemServiceMessage" ->
                added = FieldTextView.create(activity, root, field)

            "FAB" ->
                added = FabView.attachTo(activity, root, field, controller)

            "participantJoin" -> added = ParticipantJoinView.addParticipantView(activity, root, field, i)
        }

        // Everything below works on the view the factory left in field.view, whether or not it was
        // added directly to root.
        val view = field.view
        if (view != null) {
            // Constraint rules, anchors and barriers all refer to views by id, so every rendered
            // view needs one.
            if (view.id == View.NO_ID) view.id = View.generateViewId()
            // Text styling applies only to TextView and CtaView. A layout background color is set
            // as a flat color only when the corner radius is null or 0, and never for settings
            // buttons or containers. A radius of 8, for example, skips this step.
            field.layout?.let { layout ->
                if (view.isTextView()) {
                    TextStyler.apply(view, layout)
                }
                val cornerRadius = layout.cornerRadius
                if (layout.backgroundColor != null
                    && (cornerRadius == null || cornerRadius == 0f)
                    && field.type !in listOf(SettingsButtonView.TAG, "container")
                )
                    view.setBackgroundColor(resolveNamedColor(activity, field.layout?.backgroundColor))
            }
            // Called after the id and styling are set and before listeners are attached, so the
            // controller sees the finished view without its click handling.
            viewController.onFieldViewCreated(field)
            // On first launch, fields with a name and a type of at least two characters get a
            // content description built as underscore, capitalised type, underscore, name. For
            // example, type "formImage" with name "photo" gives "_FormImage_photo". Call-to-action
            // buttons, settings and footer icon buttons, and text fields that have options are
            // left out.
            if (GardafenSdk.isFirstLaunch) {
                if (field.name != null) {
                    val type = field.type
                    if (type != null && type.length >= 2) {
                        if (field.type != "callToActionButton"
                            && !field.type.startsWith("settingsButton")
                            && !field.type.startsWith("footerIconButton")
                            && (!field.type.startsWith("formTextField") || field.options.size <= 0)
                        ) {
                            val firstChar = field.type.substring(0, 1).uppercase(Locale.getDefault())
                            val remainder = field.type.substring(1)
                            view.contentDescription = "_${firstChar + remainder}_${field.name}"
                        }
                    }
                }
            }
            // Only views outside containers and carousels are registered by field name. Children
            // of those layouts stay out of fieldViews.
            if (root !is FieldContainerLayout && root !is CarouselField)
                viewController.fieldViews[field.name] = field.view
            // Exactly one listener is chosen. It is the field's own action when that action has a
            // non-empty type, otherwise the screen action for a call-to-action button, otherwise a
            // listener for the click event handlers alone. Each listener fires handleActionEvent
            // before onAction.
            if (field.action?.run { type?.isNotEmpty() } == true) {
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldEvent.ON_CLICK_EVENT, ActionEventStateActions.getEventActions(field))
                    viewController.onAction(field.action, field)
                }
            } else if (field.type == "callToActionButton" && viewController.screen.action != null) {
                TdLog.infoChunked(
                    this,
                    " setting screen action, type: ${viewController.screen.action.type} : ${viewController.screen.action.value} for button: ${field.name}"
                )
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldEvent.ON_CLICK_EVENT, ActionEventStateActions.getEventActions(field))
                    viewController.onAction(viewController.screen.action, field)
                }
            } else if (ActionEventStateActions.getEventActions(field) != null) {
                field.setOnActionListener {
                    viewController.handleActionEvent(FieldEvent.ON_CLICK_EVENT, ActionEventStateActions.getEventActions(field))
                }
            }
            // Tags come from the field's event-state data and are set only when getTags returns
            // them.
            ActionEventStateActions.getTags(field)?.let { tags -> view.setTags(tags) }

            // A JSONObject value is read through the String deserializer registered in
            // JsonDeserializerRegistry. If none is registered, the error is logged and getOrNull
            // returns null; the fallback cast of a JSONObject to String then also gives null. Any
            // other value is used only if it is already a String.
            val templatedType =
                FieldUtils.getValue(field, "templated_field_type").let { v ->
                    when (v) {
                        is JSONObject -> runCatching {
                            @Suppress("UNCHECKED_CAST")
                            JsonDeserializerRegistry.jsonDeserializableMap[String::class] as JsonDeserializer<String>?
                                ?: throw IllegalStateException(
                                    "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                                            "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                                )
                        }.onFailure { TdLog.error(JsonDeserializerRegistry, it.message) }
                            .getOrNull()?.fromJsonOrNull(v)
                            ?: v as? String

                        else -> v as? String
                    }
                }
            // The tag is set only when a type was resolved, so views without one carry no
            // templated tag.
            templatedType?.let { view.setTag(Ids.templatedFieldTypeTag, it) }

            // Hidden fields are still created, registered and wired; they only take up no space.
            if (field.params?.contains("TDFieldOptionHidden") == true)
                view.visibility = View.GONE

        }
        // Runs even when no view was created for the field.
        if (field.params.contains("TDFieldOptionDismissKeyboard")) {
            FieldUtils.hideKeyboard(activity)
        }

        return added
    }

    /**
     * CtaView counts as text for styling, so call-to-action buttons get the same text styling as
     * TextViews.
     */
    private fun View.isTextView(): Boolean = this is TextView || this is CtaView

    /**
     * Order matters here. Children are created first, then the overlay is added last so it sits
     * above them. Only then are constraints built, because anchors need the ids of every sibling,
     * including those that come later in the list. The overlay is not among containerFields, so
     * this loop never constrains it; addClickOverlay does that.
     */
    fun layoutContainer(
        container: FieldContainerLayout,
        field: FormField,
        containerFields: List<FormField>
    ) {
        // The container always gets a freshly generated id, replacing any earlier one.
        container.id = View.generateViewId()
        // With a null index each child is appended in list order. Because root is the container,
        // fits skips the fieldViews registration and addTextField drops the child's top margin.
        containerFields.forEach { fits(container, null, it) }
        addClickOverlay(field, container)
        containerFields.forEach { child ->
            val view = child.view ?: return@forEach

            // Every child starts at wrap-content size, pinned to the container's top-left corner;
            // the steps below override this.
            applyDefaultConstraints(view.id, container.constraintSet)

            // A child with no layout keeps only these defaults. Its layout-param margins are not
            // copied into the constraint set.
            val layout = child.layout ?: return@forEach

            // Sizes are set before anchors because anchoring resets them. A width of 100 dp
            // followed by anchorLeftToRight, for example, ends up as a stretched MATCH_CONSTRAINT
            // width.
            layout.width?.let { applyWidth(it, view.id, container.constraintSet) }
            layout.height?.let { applyHeight(it, view.id, container.constraintSet) }
            // Names resolve only among this container's own fields, so an anchor to a field
            // outside the container finds nothing and is skipped.
            applyLayoutConstraints(layout, view, container.constraintSet) { name ->
                FormField.getFieldByName(containerFields, name)
            }
            // Copies the margins already on the view into the constraint set, so applyTo does not
            // replace them with the set's own margins.
            applyMarginConstraints(view, container.constraintSet, child)

            // INVISIBLE keeps the view's space in the layout. The hidden option also writes GONE
            // into the set, since applyTo would otherwise apply the visibility stored in the set.
            if (!layout.visible) view.visibility = View.INVISIBLE
            if (child.params?.contains("TDFieldOptionHidden") == true) {
                view.visibility = View.GONE
                container.constraintSet.setVisibility(view.id, View.GONE)
            }
        }
        // All rules are applied in a single pass once every child has been handled.
        container.constraintSet.applyTo(container)
    }

    private fun applyDefaultConstraints(viewId: Int, constraintSet: ConstraintSet) {
        constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        constraintSet.constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT_WRAP)
        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    }

    /**
     * DP converts to pixels with the screen density, so 48 dp at density 2.75 gives 132 px.
     * PERCENT turns 50 into a ratio of 0.5 of the parent. PARENT stretches the view between the
     * parent's left and right edges.
     */
    private fun applyWidth(width: Dimension, viewId: Int, constraintSet: ConstraintSet) {
        when (width.type) {
            DimensionType.DP -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(viewId, (density * width.value).roundToInt())
            }

            DimensionType.PERCENT -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainPercentWidth(viewId, width.value / 100f)
            }

            DimensionType.PARENT -> {
                constraintSet.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            DimensionType.CONTENT -> {} // keeps the wrap-content default of applyDefaultConstraints
        }
    }

    /**
     * Same mapping as applyWidth on the vertical axis: DP becomes pixels, PERCENT becomes a ratio
     * of the parent's height, and PARENT stretches the view between the parent's top and bottom.
     */
    private fun applyHeight(height: Dimension, viewId: Int, constraintSet: ConstraintSet) {
        when (height.type) {
            DimensionType.DP -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(viewId, (density * height.value).roundToInt())
            }

            DimensionType.PERCENT -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
                constraintSet.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainPercentHeight(viewId, height.value / 100f)
            }

            DimensionType.PARENT -> {
                constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                constraintSet.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            DimensionType.CONTENT -> {} // keeps the wrap-content default of applyDefaultConstraints
        }
    }

    /**
     * Steps run from the general to the specific. A later connect on the same side replaces an
     * earlier one, and anchor resets replace sizes set earlier. The belowMultiple barrier runs
     * last, so its top connection always wins.
     */
    private fun applyLayoutConstraints(
        layout: FieldLayout2,
        view: View,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        applyAlignX(layout, view.id, constraintSet)
        applyAlignY(layout, view.id, constraintSet)
        applyAnchorX(layout, view.id, constraintSet, findViewByName)
        applyAnchorY(layout, view.id, constraintSet, findViewByName)

        applyHorizontalAnchors(layout, view.id, constraintSet, findViewByName)
        applyVerticalAnchors(layout, view, constraintSet, findViewByName)

        applyBelowConstraints(layout, view.id, constraintSet, findViewByName)
    }

    /**
     * Skipped when the width is PARENT, because both sides are already tied to the parent. CENTER
     * connects both edges, so a wrap-content view is centered by the default bias.
     */
    private fun applyAlignX(layout: FieldLayout2, viewId: Int, constraintSet: ConstraintSet) {
        layout.alignXParent?.let { alignX ->
            if (layout.width?.type != DimensionType.PARENT) {
                when (alignX) {
                    TextAlignment.LEFT -> {
                        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        constraintSet.clear(viewId, ConstraintSet.RIGHT)
                    }

                    TextAlignment.RIGHT -> {
                        constraintSet.clear(viewId, ConstraintSet.LEFT)
                        constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }

                    TextAlignment.CENTER -> {
                        constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }
                }
            }
        }
    }

    /**
     * Vertical counterpart of applyAlignX; skipped when the height is PARENT.
     */
    private fun applyAlignY(layout: FieldLayout2, viewId: Int, constraintSet: ConstraintSet) {
        layout.alignYParent?.let { alignY ->
            if (layout.height?.type != DimensionType.PARENT) {
                when (alignY) {
                    VerticalAlignment.TOP -> {
                        constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        constraintSet.clear(viewId, ConstraintSet.BOTTOM)
                    }

                    VerticalAlignment.BOTTOM -> {
                        constraintSet.clear(viewId, ConstraintSet.TOP)
                        constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }

                    VerticalAlignment.CENTER -> {
                        constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }
                }
            }
        }
    }

    /**
     * Each anchor present makes the width stretch and connects one side. The other side keeps what
     * was connected earlier. With only anchorRightToRight set to "parent", the left side is still
     * tied to the parent's left edge by the defaults, so the view fills the full width. The
     * literal "parent" is recognised only for left-to-left and right-to-right; the other two look
     * it up as a field name.
     */
    private fun applyHorizontalAnchors(
        layout: FieldLayout2,
        viewId: Int,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        layout.anchorLeftToLeft?.let { constraintTo ->
            if (constraintTo == "parent") {
                resetHorizontal(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                // If no sibling has this name, the view's horizontal constraints stay as they
                // were.
                findViewByName(constraintTo)?.let {
                    resetHorizontal(constraintSet, viewId)
                    constraintSet.connect(viewId, ConstraintSet.LEFT, it.view.id, ConstraintSet.LEFT)
                }
            }
        }

        layout.anchorLeftToRight?.let { constraintTo ->
            findViewByName(constraintTo)?.let {
                resetHorizontal(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.LEFT, it.view.id, ConstraintSet.RIGHT)
            }
        }

        layout.anchorRightToRight?.let { constraintTo ->
            if (constraintTo == "parent") {
                resetHorizontal(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                resetHorizontal(constraintSet, viewId)
                findViewByName(constraintTo)?.let {
                    constraintSet.connect(viewId, ConstraintSet.RIGHT, it.view.id, ConstraintSet.RIGHT)
                }
            }
        }

        layout.anchorRightToLeft?.let { constraintTo ->
            findViewByName(constraintTo)?.let {
                resetHorizontal(constraintSet, viewId)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, it.view.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * Works like the horizontal anchors, except that resetVertical makes container spacers
     * (ClickableFieldView) stretch while other views keep their content height. With
     * anchorTopToBottom set to a sibling's name, for example, the view's top sits on that
     * sibling's bottom edge.
     */
    private fun applyVerticalAnchors(
        layout: FieldLayout2,
        view: View,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        val viewId = view.id
        layout.anchorTopToTop
            ?.let { constraintTo ->
                if (constraintTo == "parent") {
                    resetVertical(constraintSet, viewId, view)
                    constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                } else {
                    resetVertical(constraintSet, viewId, view)
                    findViewByName(constraintTo)?.let { constrainToView ->
                        constraintSet.connect(viewId, ConstraintSet.TOP, constrainToView.view.id, ConstraintSet.TOP)
                    }
                }
            }

        layout.anchorTopToBottom
            ?.let { constraintTo ->
                findViewByName(constraintTo)?.let { constrainToView ->
                    resetVertical(constraintSet, viewId, view)
                    constraintSet.connect(viewId, ConstraintSet.TOP, constrainToView.view.id, ConstraintSet.BOTTOM)
                }
            }

        layout.anchorBottomToBottom
            ?.let { constraintTo ->
                if (constraintTo == "parent") {
                    resetVertical(constraintSet, viewId, view)
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                } else {
                    resetVertical(constraintSet, viewId, view)
                    findViewByName(constraintTo)?.let { constrainToView ->
                        constraintSet.connect(
                            viewId,
                            ConstraintSet.BOTTOM,
                            constrainToView.view.id,
                            ConstraintSet.BOTTOM
                        )
                    }
                }
            }

        layout.anchorBottomToTop
            ?.let { constraintTo ->
                findViewByName(constraintTo)?.let { constrainToView ->
                    resetVertical(constraintSet, viewId, view)
                    constraintSet.connect(viewId, ConstraintSet.BOTTOM, constrainToView.view.id, ConstraintSet.TOP)
                }
            }
    }

    /**
     * Positions the view against a named sibling after clearing both horizontal sides. LEFTWARD
     * puts the view's right edge on the target's left edge, placing it to the left of the target;
     * RIGHTWARD does the mirror. Nothing changes when the width is PARENT or the target is not
     * found.
     */
    private fun applyAnchorX(
        layout: FieldLayout2,
        viewId: Int,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        layout.anchorXAlign?.let { alignX ->
            if (layout.width?.type != DimensionType.PARENT) {
                findViewByName(layout.anchorXTo)?.let { anchorTo ->
                    val anchorToId = anchorTo.view.id

                    /* Drop the existing horizontal constraints before anchoring to the target view. */
                    constraintSet.clear(viewId, ConstraintSet.LEFT)
                    constraintSet.clear(viewId, ConstraintSet.RIGHT)

                    when (alignX) {
                        HorizontalPosition.LEFT -> {
                            constraintSet.connect(viewId, ConstraintSet.LEFT, anchorToId, ConstraintSet.LEFT)
                        }

                        HorizontalPosition.RIGHT -> {
                            constraintSet.connect(viewId, ConstraintSet.RIGHT, anchorToId, ConstraintSet.RIGHT)
                        }

                        HorizontalPosition.CENTER -> {
                            constraintSet.connect(viewId, ConstraintSet.LEFT, anchorToId, ConstraintSet.LEFT)
                            constraintSet.connect(viewId, ConstraintSet.RIGHT, anchorToId, ConstraintSet.RIGHT)
                        }

                        HorizontalPosition.LEFTWARD -> {
                            constraintSet.connect(viewId, ConstraintSet.RIGHT, anchorToId, ConstraintSet.LEFT)
                        }

                        HorizontalPosition.RIGHTWARD -> {
                            constraintSet.connect(viewId, ConstraintSet.LEFT, anchorToId, ConstraintSet.RIGHT)
                        }
                    }
                }
            }
        }
    }

    /**
     * Vertical counterpart of applyAnchorX. ABOVE and BELOW place the view outside the target.
     * BASELINE connects only the baseline, since both top and bottom were cleared first.
     */
    private fun applyAnchorY(
        layout: FieldLayout2,
        viewId: Int,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        layout.anchorYAlign?.let { alignY ->
            if (layout.height?.type != DimensionType.PARENT) {
                findViewByName(layout.anchorYTo)?.let { anchorTo ->
                    val anchorToId = anchorTo.view.id

                    /* Drop the existing vertical constraints before anchoring to the target view. */
                    constraintSet.clear(viewId, ConstraintSet.TOP)
                    constraintSet.clear(viewId, ConstraintSet.BOTTOM)

                    when (alignY) {
                        RelativePosition.TOP -> {
                            constraintSet.connect(viewId, ConstraintSet.TOP, anchorToId, ConstraintSet.TOP)
                        }

                        RelativePosition.BOTTOM -> {
                            constraintSet.connect(viewId, ConstraintSet.BOTTOM, anchorToId, ConstraintSet.BOTTOM)
                        }

                        RelativePosition.CENTER -> {
                            constraintSet.connect(viewId, ConstraintSet.TOP, anchorToId, ConstraintSet.TOP)
                            constraintSet.connect(viewId, ConstraintSet.BOTTOM, anchorToId, ConstraintSet.BOTTOM)
                        }

                        RelativePosition.ABOVE -> {
                            constraintSet.connect(viewId, ConstraintSet.BOTTOM, anchorToId, ConstraintSet.TOP)
                        }

                        RelativePosition.BELOW -> {
                            constraintSet.connect(viewId, ConstraintSet.TOP, anchorToId, ConstraintSet.BOTTOM)
                        }

                        RelativePosition.BASELINE -> {
                            constraintSet.connect(viewId, ConstraintSet.BASELINE, anchorToId, ConstraintSet.BASELINE)
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the view below the lowest of several named siblings. For siblings whose bottoms sit
     * at 40 and 60 px, the barrier sits at 60 and the view's top goes there. Names that do not
     * resolve are skipped.
     */
    private fun applyBelowConstraints(
        layout: FieldLayout2,
        viewId: Int,
        constraintSet: ConstraintSet,
        findViewByName: (String) -> FormField?
    ) {
        layout.belowMultiple?.let { ids ->
            val references = ArrayList<Int>()
            ids.forEach { id ->
                val field = findViewByName(id) ?: return@forEach
                references.add(field.view.id)
            }
            val barrierId = View.generateViewId()
            constraintSet.createBarrier(barrierId, Barrier.BOTTOM, 0, *references.toIntArray())
            constraintSet.connect(viewId, ConstraintSet.TOP, barrierId, ConstraintSet.BOTTOM)
        }
    }

    /**
     * Only non-zero margins are written, so a zero side keeps whatever margin the set already
     * holds for it.
     */
    private fun applyMarginConstraints(view: View, constraintSet: ConstraintSet, field: FormField) {
        if (view.layoutParams !is ViewGroup.MarginLayoutParams) return
        val params = view.layoutParams as ViewGroup.MarginLayoutParams

        if (params.leftMargin != 0) constraintSet.setMargin(view.id, ConstraintSet.LEFT, params.leftMargin)
        if (params.rightMargin != 0) constraintSet.setMargin(view.id, ConstraintSet.RIGHT, params.rightMargin)
        if (params.topMargin != 0) constraintSet.setMargin(view.id, ConstraintSet.TOP, params.topMargin)
        if (params.bottomMargin != 0) constraintSet.setMargin(view.id, ConstraintSet.BOTTOM, params.bottomMargin)
    }

    /**
     * Reorders the root's field views to match the "main" section of the base screen layout, as
     * the log message shows for width changes. Screens with the ignore-layout option are left
     * untouched.
     */
    override fun reset() {
        if (viewController.screen.params.contains("TDScreenOptionIgnoreScreenLayout")) return
        val root = viewController.contentLayout

        /** Find field/view pairs. */
        fun collectChildFields(parent: ViewGroup): ArrayList<Pair<String, View>> {
            // Collects only direct children that are FieldBoundView with a non-null field, in
            // their current on-screen order.
            val pairs = arrayListOf<Pair<String, View>>()
            for (j in 0 until parent.childCount) {
                val child = parent.getChildAt(j)
                if (child !is FieldBoundView) continue
                child.field?.let { pairs += it.name to child }
            }
            return pairs
        }

        // Uses the first screen layout whose minWidth is 0 and its section named "main". If either
        // is missing, reset does nothing.
        fun findMainSection(f: FieldRenderer): Section? {
            val mainLayout = f.viewController.screen.screenLayouts.firstOrNull { it.minWidth == 0 } ?: return null
            return mainLayout.sections.find { it.name == "main" }
        }

        findMainSection(this)?.let { section ->
            val orderedViews = collectChildFields(root)
            val orderedNames = orderedViews.map { it.first }
            // Keeps the section's order but only for names on screen, then compares it with the
            // current order. With section [a, b, c] and screen [b, a], the filtered list [a, b]
            // differs from [b, a], so the views are rearranged.
            val shouldRearrange = section.fields.filter { orderedNames.contains(it) } != orderedNames
            TdLog.infoChunked(
                this,
                "shouldRearrange on width(${viewController.screenWidth}) change: $shouldRearrange" +
                        ", section fields: ${section.fields}"
            )
            if (shouldRearrange) {
                // All children are removed and only views named in the section are added back, so
                // other children leave the root.
                root.removeAllViews()
                section.fields.forEach { fieldName ->
                    orderedViews.find { it.first == fieldName }?.let {
                        // If adding one view throws, the exception is caught and the remaining
                        // views are still added.
                        try {
                            root.addView(it.second)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * With an image, builds a centered horizontal row holding a tinted icon followed by a divider
     * with no vertical margins. If no image view can be created, the row stays empty. Without an
     * image, the divider alone is used, with extra margins scaled from the padding. It always
     * returns true.
     */
    private fun addBar(field: FormField, parent: ViewGroup, index: Int): Boolean {
        val view: View
        if (field.image.isNotEmpty()) {
            val layout = LinearLayout(activity)
            view = layout
            layout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layout.gravity = Gravity.CENTER_VERTICAL
            val imageView = ViewUtils.createImageView(activity, field)
            if (imageView != null) {
                (imageView.layoutParams as LinearLayout.LayoutParams).leftMargin =
                    activity.resources.getDimensionPixelSize(Dimens.barSideMargin)
                imageView.setColorFilter(resolveNamedColor(activity, field.color))
                layout.addView(imageView)
                createDivider(field).run {
                    (layoutParams as LinearLayout.LayoutParams).apply {
                        bottomMargin = 0
                        topMargin = 0
                    }
                    layout.addView(this)
                }
            }
        } else view = createDivider(field).apply {
            val params = layoutParams as LinearLayout.LayoutParams
            // Padding is scaled by the base font size and added to the divider's own margins. A
            // left padding of 2 at base size 8, for example, adds 16 px on top of the side margin;
            // the bottom margin is 0.
            params.setMargins(
                params.leftMargin + Math.round(field.padding.left * GardafenSdk.baseFontSize),
                params.topMargin + Math.round(field.padding.top * GardafenSdk.baseFontSize),
                params.rightMargin + Math.round(field.padding.right * GardafenSdk.baseFontSize),
                0
            )
        }
        // Stored before the view is added to the parent, so the post-processing in fits sees it.
        field.view = view
        ViewPlacer.addToParent(view, parent, index)
        return true
    }

    /**
     * Builds a full-width bar of the bar height with side margins, using field.topMargin as its
     * top margin. The background color is set only when the field names one.
     */
    private fun createDivider(field: FormField): View {
        val bar = View(activity)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            activity.resources.getDimensionPixelSize(Dimens.barHeight)
        )
        val margin = activity.resources.getDimensionPixelSize(Dimens.barSideMargin)
        params.setMargins(margin, field.topMargin, margin, 0)
        bar.layoutParams = params
        if (field.color.isNotEmpty()) bar.setBackgroundColor(resolveNamedColor(activity, field.color))
        return bar
    }

    /**
     * When the field has an action or event handlers, this stretches a clickable overlay over the
     * whole container and sends its taps to field.clickActionListener. It also gives the overlay
     * an accessibility delegate that knows the field and the container. The overlay is added after
     * the children, so it is drawn above them and receives taps first.
     */
    private fun addClickOverlay(field: FormField, equalSizeContainer: FieldContainerLayout) {
        if (field.action != null || ActionEventStateActions.hasEventHandlers(field)) {
            // Add a clickable overlay view when there is an action or event handler assigned.
            val viewId = View.generateViewId()
            val button = View(activity)
            button.id = viewId
            equalSizeContainer.addView(button)
            button.setBackgroundResource(Drawables.containerOverlayBackground)
            button.setTag(Ids.overlayTag, true)
            equalSizeContainer.constraintSet.run {
                constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            // If the field has no click listener, the tap on the overlay does nothing.
            button.setOnClickListener { field.clickActionListener?.onClick(field) }
            ViewCompat.setAccessibilityDelegate(
                button,
                FieldContainerAccessibility(button, field, null, equalSizeContainer)
            )
        } else if (field.params.contains("TDFieldOptionDisableClickThrough")) {
            // If there are no event handlers, prevent the container from passing taps down to tappable children.
            equalSizeContainer.isClickable = true
            // Also hides the container itself from accessibility services.
            equalSizeContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /** Lets the view stretch between the horizontal constraints that are set next. */
    private fun resetHorizontal(constraintSet: ConstraintSet, viewId: Int) {
        constraintSet.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
        constraintSet.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
    }

    /** Resets the vertical size before new vertical constraints are set: spacers stretch,
     * other views wrap their content. */
    private fun resetVertical(constraintSet: ConstraintSet, viewId: Int, view: View) {
        constraintSet.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
        constraintSet.constrainHeight(
            viewId,
            if (view is ClickableFieldView) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT
        )
    }

    /**
     * Helpers callable without a renderer instance. They place a field's view into plain rows,
     * shared partial-size rows or single-line RelativeLayout rows, and turn padding into margins.
     */
    companion object ViewPlacer {
        /** Adds [view] for [field] to [viewGroup]. Partial-size fields share rows and single-line fields
         * are wrapped in a [RelativeLayout] row. Returns whether [view] was added directly to [viewGroup]. */
        fun placeField(
            context: Context, viewGroup: ViewGroup, index: Int, view: View, field: FormField
        ): Boolean {

            var added = false
            // The view gets an id before any row rule can refer to it.
            if (view.id == View.NO_ID) view.id = View.generateViewId()
            val i = if (index != -1) index else -1
            // A partial-size field first tries the child just before its insertion point:
            // childCount - 1 when appending, index - 1 otherwise. With three children and index
            // -1, that is child 2. If it fits there, the view joins that row and added stays
            // false; otherwise a new ExpandableRow is inserted and added becomes true.
            if (isPartialSize(field)) {
                val attachIndex = if (index == -1) viewGroup.childCount - 1 else index - 1
                val lastRow = fitFieldAt(viewGroup, attachIndex, field)
                if (lastRow.second) {
                    lastRow.first?.addFieldRow(view, field)
                } else {
                    ExpandableRow(context).attachTo(viewGroup, index, i, view, field)
                    added = true
                }
            } else if (field.params.contains("TDFieldOptionSingleLine")) {
                val container = RelativeLayout(context)
                container.gravity = Gravity.BOTTOM
                // The tag marks the row as single-line, which the branches below check for.
                container.setTag(Ids.singleLineRowTag, 1100)
                if (!field.isFooter()) {
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val margin = context.resources.getDimensionPixelSize(Dimens.fieldSideMargin)
                    params.leftMargin = margin
                    params.rightMargin = margin
                    params.topMargin = ViewUtils.getLastBottomMargin(viewGroup)
                    container.layoutParams = params
                }
                applyFieldMargins(container, field)
                viewGroup.addView(container, i)
                val params = if (view.layoutParams is RelativeLayout.LayoutParams)
                    view.layoutParams as RelativeLayout.LayoutParams
                else RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Leaves a gap after the view of ten times the base font size; at 1.6 that is 16
                // px.
                params.rightMargin = Math.round(GardafenSdk.baseFontSize * 10f)
                view.layoutParams = params

                container.addView(view)
            } else if (viewGroup.childCount - 1 == -1 ||
                viewGroup.getChildAt(viewGroup.childCount - 1).getTag(Ids.singleLineRowTag) == null ||
                viewGroup.getChildAt(viewGroup.childCount - 1) !is RelativeLayout
            ) {
                viewGroup.addView(view, i)
                added = true
            } else if ((viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout).childCount < 2) {
                val prevLayout = viewGroup.getChildAt(viewGroup.childCount - 1) as RelativeLayout
                // Unless the field asks for the right-hand slot, it is placed to the right of the
                // row's first view. That first view then gets a fixed id, which is unique within
                // its row because a row holds at most two views.
                if (prevLayout.childCount != 0 && !field.params.contains("TDFieldOptionRight")) {
                    val prevField = prevLayout.getChildAt(0)
                    prevField.id = Ids.singleLineFirstChildId
                    val layoutParams =
                        RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, Ids.singleLineFirstChildId)
                    view.layoutParams = layoutParams
                }
                prevLayout.addView(view)
            } else {
                viewGroup.addView(view, i)
                added = true
            }
            // addedToRoot records the same result that is returned, so callers can read later
            // whether the view is a direct child.
            field.addedToRoot = added
            return added
        }

        /** Adds [fieldView] to [viewGroup] at [index], giving it an id first if it has none. */
        fun addToParent(fieldView: View, viewGroup: ViewGroup, index: Int) {
            if (fieldView.id == View.NO_ID) fieldView.id = View.generateViewId()
            viewGroup.addView(fieldView, index)
        }

        /** Applies the field's padding, top margin and side margins to the margins of its view. */
        fun applyPadding(context: Context, field: FormField) {
            // Replaces all four margins rather than adding to them. Padding is converted with the
            // screen density, and side margins are added unless the field is a footer,
            // edge-to-edge, or positioned by constraints. A left padding of 4 at density 2 with a
            // 16 px side margin gives 24 px. The bottom margin comes from padding alone.
            if (field.view.layoutParams !is ViewGroup.MarginLayoutParams) return
            val params = field.view.layoutParams as ViewGroup.MarginLayoutParams
            val sideMargins =
                if (field.isFooter() || field.params.contains("TDFieldOptionEdgeToEdge")
                    || params is ConstraintLayout.LayoutParams
                ) 0
                else context.resources.getDimensionPixelSize(Dimens.fieldSideMargin)
            val topMargin = field.topMargin
            val density = context.resources.displayMetrics.density
            params.setMargins(
                (field.padding.left * density).roundToInt() + sideMargins,
                (field.padding.top * density).roundToInt() + topMargin,
                sideMargins + (field.padding.right * density).roundToInt(),
                (field.padding.bottom * density).roundToInt()
            )
            field.view.layoutParams = params
        }

        /** Adds the field's scaled padding and top margin to the existing margins of [view]. */
        private fun applyFieldMargins(view: View, field: FormField) {
            // Unlike applyPadding, this adds to the existing margins and scales padding by the
            // base font size, not the density. With a base size of 8, a top padding of 1 and a top
            // margin of 10, the top margin grows by 18.
            if (view.layoutParams !is ViewGroup.MarginLayoutParams) return
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                params.leftMargin + (field.padding.left * GardafenSdk.baseFontSize).roundToInt(),
                params.topMargin + (field.padding.top * GardafenSdk.baseFontSize).roundToInt() + field.topMargin,
                params.rightMargin + (field.padding.right * GardafenSdk.baseFontSize).roundToInt(),
                params.bottomMargin + (field.padding.bottom * GardafenSdk.baseFontSize).roundToInt()
            )
        }
    }
}
