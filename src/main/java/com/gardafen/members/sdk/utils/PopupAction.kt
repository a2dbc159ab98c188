/*
 * Names two popup actions, each paired with a lowercase label string.
 */
package com.gardafen.members.sdk.utils

enum class PopupAction(val label: String) {
    DISPLAY("display"),
    DISMISS("dismiss")
}
