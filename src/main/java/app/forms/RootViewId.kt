/*
 * Root view identifiers, each exposing its label as its TextSource string, with a companion
 * EnumParser over these constants.
 */
package app.forms

import app.ui.TextSource
import core.enums.EnumParser

private enum class RootViewId(private val label: String) : TextSource {
    CONTAINER_ROOT_VIEW("container"),
    FOOTER_ROOT_VIEW("footer"),
    PROGRESS_BAR_ROOT_VIEW("progressBar"),
    SCREEN_CONTAINER_ROOT_VIEW("screenContainer"),
    UNKNOWN("");

    companion object : EnumParser<RootViewId>(RootViewId::class)

    override val string: String get() = label
}
