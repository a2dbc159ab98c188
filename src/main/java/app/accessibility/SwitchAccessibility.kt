package app.accessibility

import com.gardafen.members.sdk.views.ToggleSwitch

class SwitchAccessibility(view: ToggleSwitch
) : ViewAccessibilityBase<ToggleSwitch>(view) {
    override fun roleDescription() = "switch".localize()
    /**
     * Read from isChecked on every query, so it always matches the current switch state.
     */
    override fun value() = if (view.isChecked) "selected".localize() else "not selected".localize()
    override fun hint() = "Double tap to toggle".localize()
}
