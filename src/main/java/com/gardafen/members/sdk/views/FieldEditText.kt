/*
 * Provides the text input used inside a form field container, with no default background and with
 * fixed colors, label typography and padding. Params on the container's field decide the keyboard
 * action and whether the input takes part in system autofill. Editor actions and pre-IME key
 * events are first offered to the optional screen callbacks. When the back key is released, the
 * field is marked inactive, onDeactivatedListener is notified and the activity records that the
 * keyboard is hidden.
 */
package com.gardafen.members.sdk.views

import app.accessibility.TextInputAccessibility
import android.annotation.SuppressLint
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks
import app.ui.DimensionHelper as DensityUtils
import app.forms.setTypography
import app.screens.ScreenCallbacks
import app.typography.LabelStyles
import app.ui.ColorUtils as ColorResolver

@SuppressLint("ViewConstructor")
open class FieldEditText constructor(
  private val activity: BaseActivity,
  private val actionHandler: ScreenCallbacks?,
  private val container: TdFieldView,
) : androidx.appcompat.widget.AppCompatEditText(
  activity,
  null, /* AttributeSet */
  android.R.attr.editTextStyle
) {

  private val optionLocked = container.field?.params?.contains("TDFieldOptionLocked") == true
  private val nativeAutofill = container.field?.params?.contains("TDFieldOptionNativeAutofill") == true

  var onDeactivatedListener: FieldCallbacks.DeactivatedListener? = null

  init {
     // A locked field gets no action key, so the keyboard does not offer Next for it and the
     // onFocus hand-off in onEditorAction does not come from that key.
     setImeOptions(if (optionLocked) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_NEXT)

     // cursor color follows the screen's bar color
     ColorResolver.setCursorColor(this, container.field.screen?.barColor)

    // importantForAutofill exists only from API 26 (Android O), so older versions skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // without native autofill the view is left out of autofill
      this.importantForAutofill = when (nativeAutofill) {
        false -> View.IMPORTANT_FOR_AUTOFILL_NO
        true -> View.IMPORTANT_FOR_AUTOFILL_YES
      }
    }

    // remove the default background
    this.background = null
    this.setTextColor(0xff181919.toInt())
    this.setHintTextColor(0xff919393.toInt())
    setTypography(LabelStyles.labelRegular)

    val horizontalPadding = DensityUtils.dpToPx(12)
    val verticalPadding = DensityUtils.dpToPx(8)
    this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

    // set the accessibility info.
    ViewCompat.setAccessibilityDelegate(this, TextInputAccessibility(container, this, container.field))
  }

  override fun onEditorAction(actionCode: Int) {
    if (actionCode == EditorInfo.IME_ACTION_NEXT) {
      // Asks the screen callbacks to move focus on from this container before the default action
      // runs.
      this.actionHandler?.onFocus(this.container)
    }
    super.onEditorAction(actionCode)
  }

  override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
    // When the callbacks consume the key, both the back-key handling below and the default pre-IME
    // handling are skipped.
    if (this.actionHandler?.onKey(this.container, event) == true) {
      return true
    }

    // The back key closes the keyboard and deactivates the field.
    if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
      this.isActivated = false
      this.onDeactivatedListener?.onDeactivated()
      this.activity.isKeyboardVisible = false
    }

    // The back event is still passed to the default handling rather than consumed here.
    return super.onKeyPreIme(keyCode, event)
  }
}
