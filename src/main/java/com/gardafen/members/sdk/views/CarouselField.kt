/*
 * Shows a form field's layouts as swipeable carousel pages and reports page changes to the form's
 * view controller. Construction builds the carousel from field.fieldLayouts, and createPages turns
 * each layout into a FieldContainerLayout whose fields the FieldRenderer lays out. A page switch
 * sends a carouselPageSwitched action event carrying that page's layoutId, then moves
 * accessibility focus within the new page. An UPDATE_CAROUSEL_PAGES property replaces the layouts
 * from JSON and rebuilds the carousel. The page listener is attached again after each
 * setUpCarousel call.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.fieldstate.PropertyAware
import app.forms.AccessibilityActions
import app.forms.ActionEventStateActions
import app.typography.FieldContainerLayout
import app.typography.FieldRenderer
import app.ui.TdLog
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.ActionJsonUtils
import field.FieldActionEvent
import field.FieldProperty
import org.json.JSONArray

internal class CarouselField(
    activity: Activity,
    field: FormField,
    val uiFactory: FieldRenderer
) : CarouselFieldView2(activity, field), PropertyAware {

    init {
        setUpCarousel(field.fieldLayouts.size)
        // The listener is only set when a carousel exists after setup.
        if (carousel != null) setPageSwitchedListener { onPageSwitched(it) }
    }

    private fun onPageSwitched(position: Int) {
        // position indexes field.fieldLayouts directly, so it must match the page order built by
        // createPages.
        val fieldEvent = FieldActionEvent("carouselPageSwitched", field.fieldLayouts[position].layoutId)
        uiFactory.viewController.handleActionEvent(fieldEvent, ActionEventStateActions.getEventActions(field))

        refreshEmptyFields(position)
    }

    // Moves accessibility focus to the first field on the page that has a title or text.
    private fun refreshEmptyFields(currentPageIndex: Int) {
        // Nothing happens when no accessibility manager is returned, and a page with no titled
        // field also leaves focus unchanged.
        if (AccessibilityActions.getManager(this) != null) {
            val formFields = field.fieldLayouts[currentPageIndex].containerFields
            val firstTitledField = formFields.firstOrNull { (it.title.isNotBlank() || it.text.isNotBlank()) }
            val view = firstTitledField?.view ?: return
            AccessibilityActions.focus(view)
        }
    }

    /**
     * Every UPDATE_CAROUSEL_PAGES property counts as handled, whether or not it carried pages; all
     * other types return false.
     */
    override fun handlesProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.FieldPropertyType.UPDATE_CAROUSEL_PAGES -> {
                // Pages arrive as a JSON array under the pages key; a missing or non-array value
                // leaves the carousel as it is.
                val pages = property.data?.get("pages") as? JSONArray
                if (pages != null) {
                    // The old carousel is removed and the layouts cleared before new ones are
                    // added, so pages are replaced, not appended; an empty array leaves zero
                    // layouts.
                    removeCarousel()
                    field.fieldLayouts.clear()
                    for (index in 0 until pages.length()) {
                        val page = pages.getJSONObject(index)
                        ActionJsonUtils.addFieldLayout(page, field)
                    }
                    setUpCarousel(field.fieldLayouts.size)
                    if (carousel != null) setPageSwitchedListener { onPageSwitched(it) }
                    true
                } else {
                    //No pages
                    true
                }
            }
            else -> false
        }
    }

    override fun createPages(): ArrayList<View> {
        val list = ArrayList<View>()

        field.fieldLayouts.forEach {
                // Each page container is built from the first field of its layout, so a layout
                // with an empty containerFields list throws here, outside the try block.
                val parentView = FieldContainerLayout(activity, it.containerFields[0])
            parentView.constraintSet.clone(parentView)
            app.typography.FieldRenderer.applyPadding(activity, field)
            // The page is added before its fields are laid out, so when layout fails the page
            // stays in the list and the error is only logged.
            list.add(parentView)
            try {
                uiFactory.layoutContainer(parentView, field, it.containerFields)
            } catch (e: Exception) {
                TdLog.error(this, "setContainerLayout error: ${e.message}")
            }
        }

        return list
    }

    /**
     * Does nothing without a carousel; otherwise it returns to the first page, commits every
     * container page, updates each page view and notifies the carousel once at the end.
     */
    override fun commit() {
        val carousel = carousel ?: return
        carousel.currentPosition = 0

        carousel.pageViews.forEach {
            if(it is FieldContainerLayout)
                it.commit()

            carousel.updatePage(it)
        }

        carousel.notifyPagesChanged()
    }

    companion object {
        var containerTag = "containerCarousel"
            private set

        fun attach(
            context: Activity,
            root: ViewGroup,
            field: FormField,
            indexInParent: Int,
            uiFactory: FieldRenderer
        ): Boolean {
            // Constructing the view builds its pages at once from field.fieldLayouts.
            val carouselView = CarouselField(context, field, uiFactory)

            // field.view is set before the view is added to the parent; attach always returns
            // true.
            field.view = carouselView

            FieldRenderer.addToParent(carouselView, root, indexInParent)
            FieldRenderer.applyPadding(context, field)
            return true
        }
    }
}
