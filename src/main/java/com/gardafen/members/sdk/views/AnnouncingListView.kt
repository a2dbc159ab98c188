/*
 * A ListView that speaks its visible range to screen readers after every layout pass and adds
 * position and selection wording to the accessibility events its rows send up. The list itself is
 * hidden from accessibility, so the spoken text comes from announceForAccessibility and from the
 * rows' own events. All wording goes through the SDK's localized strings, with the numbers
 * inserted as plain digits.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView
import com.gardafen.members.sdk.SdkCore as GardafenSdk

internal class AnnouncingListView(context: Context) : ListView(context) {

    init {
        // Only this container is hidden; its children still send events, which pass through
        // onRequestSendAccessibilityEvent.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Runs on every layout, scrolling included; a null adapter or an empty one announces
        // nothing.
        adapter?.count?.takeIf { it > 0 }?.let { count ->
            val firstItemIndex = firstVisiblePosition
            val first = firstItemIndex + 1
            // With firstVisiblePosition 4 and three children, first is 5 and last is 7, giving
            // "Showing items 5 to 7 of 20".
            val last = first + childCount - 1
            // The singular form is used only when the first visible item is also the last in the
            // adapter, for example "Showing item 5 of 5".
            val noun1 = if (count == first) "Showing item" else "Showing items"
            val list: List<String> = if (count == first) {
                listOf(GardafenSdk.sdkHelper.getLocalizedString(noun1), "$first", GardafenSdk.sdkHelper.getLocalizedString("of"), "$count")
            } else {
                listOf(GardafenSdk.sdkHelper.getLocalizedString(noun1), "$first", GardafenSdk.sdkHelper.getLocalizedString("to"), "$last", GardafenSdk.sdkHelper.getLocalizedString("of"), "$count")
            }
            val description = TextUtils.join(" ", list)
            announceForAccessibility(description)
        }
    }

    override fun onRequestSendAccessibilityEvent(
        child: View,
        event: AccessibilityEvent
    ): Boolean {
        val text = event.text
        // Nothing is changed unless a screen reader is on, this is not the first launch, and the
        // event carries text.
        if (GardafenSdk.isScreenReaderEnabled()
            && !GardafenSdk.isFirstLaunch
            && !text.isNullOrEmpty()
        ) {
            when (event.eventType) {
                AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                    val itemSelectContentDescription =
                        String.format("%s %s", text, GardafenSdk.sdkHelper.getLocalizedString("selected"))
                    announceForAccessibility(itemSelectContentDescription)
                }

                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                    val pos = getPositionForView(child)
                    adapter?.let { adapter ->
                        if (pos != INVALID_POSITION) {
                            // A row with text "Apples" at position 2 in a list of 10 gets the
                            // description "Apples 3 of 10". It is set before the event is
                            // forwarded.
                            child.contentDescription = TextUtils.join(
                                " ", listOf(
                                    text.toString(),
                                    (pos + 1).toString(),
                                    GardafenSdk.sdkHelper.getLocalizedString("of"),
                                    adapter.count.toString()
                                )
                            )
                        }
                    }
                }
            }
        }
        // The event is always passed on, whether or not a branch above ran.
        return super.onRequestSendAccessibilityEvent(child, event)
    }
}
