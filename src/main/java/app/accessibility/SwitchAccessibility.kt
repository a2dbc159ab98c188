/*
 * Describes a ToggleSwitch as a switch, reading selected or not selected from isChecked, with a
 * toggle hint.
 */
package app.accessibility

import com.gardafen.members.sdk.views.ToggleSwitch

internal class SwitchAccessibility(view: ToggleSwitch
) : ViewAccessibilityBase<ToggleSwitch>(view) {
    override fun getRoleDescription() = "switch".localize()
    override fun getStateDescription() = if (view.isChecked) "selected".localize() else "not selected".localize()
    override fun getActionHint() = "Double tap to toggle".localize()
}
