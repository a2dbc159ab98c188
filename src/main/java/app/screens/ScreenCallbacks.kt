/*
 * Declares what a screen offers its fields on top of ActionEventListener and StateHandler: title
 * and subtitle, the backing Screen, and callbacks for actions, key events, focus and field
 * changes.
 */
package app.screens

import android.view.KeyEvent
import app.fieldstate.ActionEventListener
import app.fieldstate.StateHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.TdFieldView

interface ScreenCallbacks : ActionEventListener, StateHandler {
    fun setTitle(title: String)

    val screen: Screen

    fun onAction(action: Action?, field: FormField?)

    fun onKey(view: TdFieldView, event: KeyEvent): Boolean

    fun onFocus(view: TdFieldView)

    fun onFieldChanged(fieldName: String, field: FormField?)

    val subtitle: String
}
