/*
 * Wraps a card-number text input with a brand icon, a loading spinner and a locked icon inside a
 * side status container. Typed text goes from a TextWatcher to formatCardText, which detects the
 * card type, swaps the icon and returns formatted text. The text setter writes that text back with
 * the watcher detached, then notifies the action and item-changed listeners. Touch, focus changes
 * and the input's deactivation move the shared status between FOCUSED and DEFAULT, and leaving the
 * field revalidates asynchronously when that option is set. getRawText undoes the formatting by
 * removing spaces.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.CardTypeDetector
import com.gardafen.members.sdk.utils.CardTypeDetector.CardType
import com.gardafen.members.sdk.views.FieldEditText
import com.gardafen.members.sdk.views.TdFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.DeactivatedListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldCallbacks.EditTextActionListener
import com.gardafen.members.sdk.views.form.text.field.container.FormItemEvents.ItemChangedListener
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import app.form.fields.FieldViewFactory
import app.form.fields.checkContainerAndField
import kotlin.math.roundToInt
import app.navigation.FormController
import com.gardafen.members.sdk.R
import app.field.FormFieldEditText as TdFieldEditText
import app.ui.DimensionHelper as DensityUtils
import app.forms.StringResources

/**
 * Every behaviour switch is read from tdField's params: locked, view-only, async validation and
 * card-number handling.
 */
class CreditCardFieldContainer(
    mainAct: MainActivity2,
    private val host: TdFieldView,
    controller: FormController?,
    tdField: FormField
) : FormFieldView(tdField, mainAct, controller), FieldCallbacks, TextFieldContract {

    // UI elements
    override val statusContainer: ViewGroup = FieldViewFactory.createSideContainer(mainAct, resources)
    /**
     * Hidden or shown only by setLoading, which also starts or stops its spinning.
     */
    val spinner: ProgressSpinner = FieldViewFactory.createProgressSpinner(context)
    override val textInputView: FieldEditText = createTextInputView()
    /**
     * Starts hidden; the status container's width is collapsed or widened together with this
     * icon's visibility.
     */
    private val creditCardIcon: ImageView = FieldViewFactory.createHiddenImage(context)
    
    /**
     * Both listeners stay null until a caller assigns them, so text written during init notifies
     * nobody.
     */
    override var itemChangedListener: ItemChangedListener? = null
    override var editTextActionListener: EditTextActionListener? = null

    // Dummy Unused Views
    override val leftIcon = null
    override val closeButton = null

    /**
     * Declared after textInputView, so it is still unset while the input is built; init attaches
     * it only after both exist.
     */
    private val cardTextWatcher: TextWatcher = createTextWatcher()

    override var text: String
        get() = textInputView.text.toString()
        set(value) {
        // Every write, including the watcher's own reformat, goes through here and then fires the
        // action listener before the item-changed listener.
        setEditTextWithoutTextWatcher(value)
        editTextActionListener?.onAction()
        itemChangedListener?.onItemChanged()
    }

    init {
        // Locked fields never get the watcher, so their text is never reformatted as it is typed.
        if (tdField.params?.contains(FORM_OPTION_LOCKED) != true) {
            textInputView.addTextChangedListener(cardTextWatcher)
        }
        addView(textInputView)
        statusContainer.addView(creditCardIcon)
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addAsyncIcons(statusContainer)
        // Added last so it sits after the input; its layout params are cast to
        // LinearLayout.LayoutParams when the card icon is shown or hidden.
        addView(statusContainer)
        applyViewOnlyOption()
        validateIfEligible()
        checkContainerAndField(tdField)
        if (!tdField.text.isNullOrBlank()) {
            // Formatting the stored value also sets the matching card icon before the field is
            // first shown.
            this.text = formatCardText(tdField.text)
        }
    }

    private fun createTextWatcher(): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            s.toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Typed text is reformatted only while GardafenSdk.isAnalyticsEnabled is true.
            // Otherwise it stays as entered.
            if (!GardafenSdk.isAnalyticsEnabled) {
                return
            }

            // Re-format the typed number and update the card icon
            val text = s.toString()
            // The setter removes this watcher before calling setText and re-adds it afterwards, so
            // writing the reformatted text does not re-enter onTextChanged.
            this@CreditCardFieldContainer.text = formatCardText(text)
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Has a side effect: the icon is updated to the detected type before the formatted string is
     * returned.
     */
    private fun formatCardText(text: String): String {
        val type = CardTypeDetector.detectCardType(text)
        setCreditCardIcon(type)
        return StringResources.formatCardNumber(text, type)
    }

    private fun createTextInputView(): FieldEditText {
        // A locked input gets no touch, focus or deactivation listeners below.
        val locked = tdField?.params?.contains(FORM_OPTION_LOCKED) == true
        val editText: FieldEditText = TdFieldEditText(mainAct, controller, host, locked, tdField)
        
        // Accessibility
        host.getTitleView()?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Both the title and the container are excluded from accessibility.
        this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        
        if (!locked) {
            setUpTextInputListeners(editText)
            // Deactivation is handled like losing focus: status returns to DEFAULT and async
            // validation reruns when that option is set.
            editText.onDeactivatedListener = DeactivatedListener {
                status = FieldStatus.DEFAULT
                if (tdField?.params?.contains(FORM_OPTION_ASYNC_VALIDATION) == true) {
                    revalidateAsync()
                }
            }
        }
        return editText
    }

    private fun setUpTextInputListeners(text: EditText) {
        text.setOnTouchListener { v, e -> onEvent(v, e) }
        text.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                status = FieldStatus.DEFAULT
                if (tdField?.params?.contains(FORM_OPTION_ASYNC_VALIDATION) == true) {
                    revalidateAsync()
                }
            } else {
                status = FieldStatus.FOCUSED
            }
        }
    }

    private fun setEditTextWithoutTextWatcher(value: String) {
        val editText = textInputView
        editText.removeTextChangedListener(cardTextWatcher)
        editText.setText(value)
        // The caret is moved to the end after every write, even when the edit was in the middle of
        // the number.
        editText.setSelection(editText.text!!.length)
        // Re-attaches the watcher only under the same unlocked condition as init, so a locked
        // field never gains it here.
        if (tdField?.params?.contains(FORM_OPTION_LOCKED) != true) {
            editText.addTextChangedListener(cardTextWatcher)
        }
    }

    fun hideCardIcon() {
        creditCardIcon.visibility = View.GONE
        // collapses the container
        val containerParams = statusContainer.layoutParams as LinearLayout.LayoutParams
        // Shrinks the status container to the collapsed width so the hidden icon leaves no gap.
        containerParams.width = resources.getDimensionPixelSize(R.dimen.text_input_action_icon_width_collapsed)
    }

    private fun onEvent(view: View, e: MotionEvent): Boolean {
        if (tdField?.params?.contains(FORM_OPTION_LOCKED) == true
            || tdField?.params?.contains(FORM_OPTION_VIEW_ONLY) == true
        ) {
            // Returning false leaves the event unconsumed, so the input's own touch handling still
            // runs.
            return false
        }

        // This calls the container's superclass handler, not the input's; if it returns true, the
        // listener consumes the event and the input's own onTouchEvent is skipped.
        val isTouched = super.onTouchEvent(e)

        if (e.action == MotionEvent.ACTION_UP && hasFocus()) {
            status = FieldStatus.FOCUSED
        }

        return isTouched
    }

    fun showCardIcon(iconId: Int, paddingLeft: Float) {
        // Returning early leaves the icon hidden, because setCreditCardIcon always hides it first.
        if (status == FieldStatus.DISABLED || status == FieldStatus.VIEW_ONLY) return

        // widens the container to fit the icon
        val containerParams = statusContainer.layoutParams as LinearLayout.LayoutParams
        containerParams.width = resources.getDimensionPixelSize(R.dimen.text_input_action_icon_width)

        creditCardIcon.visibility = View.VISIBLE
        // Padding is given in dp and rounded to pixels; for example, 9.5 dp at a density of 2
        // becomes 19 px.
        creditCardIcon.setPadding(DensityUtils.dpToPx(paddingLeft).roundToInt(), 0, 0, 0)
        creditCardIcon.setImageResource(iconId)
    }

    override fun onErrorStatus() {
        super.onErrorStatus()
        // An error status replaces the brand icon, so the container collapses.
        if (creditCardIcon.visibility == View.VISIBLE) {
            hideCardIcon()
        }
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        // Focus flags go only to the input and do not call super.
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        textInputView.isFocusableInTouchMode = focusableInTouchMode
    }

    fun setCreditCardIcon(cardType: CardType) {
        // Hiding first means a type not listed below leaves no icon showing.
        hideCardIcon()
        when (cardType) {
            CardType.VISA -> showCardIcon(CardTypeDetector.visaIcon, 9.5f)
            CardType.MASTERCARD -> showCardIcon(CardTypeDetector.mastercardIcon, 11f)
            CardType.AMEX -> showCardIcon(CardTypeDetector.amexIcon, 11f)
            CardType.DISCOVER -> showCardIcon(CardTypeDetector.discoverIcon, 8f)
            else -> { }
        }
    }

    override fun setLoading(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        spinner.setSpinning(loading)
    }

    /**
     * Delegates storage to the input, so the input and this container share one listener.
     */
    override var onDeactivatedListener: DeactivatedListener?
        get() = textInputView.onDeactivatedListener
        set(listener) {
        textInputView.onDeactivatedListener = listener
    }

    override fun setRawFieldValue(value: String?) {
        // Null is ignored, and a non-null value is applied only when the card-number option is
        // set; otherwise the field keeps its text.
        if (value == null) return

        if (tdField?.params?.contains(FORM_OPTION_CREDIT_CARD_NUMBER) == true) {
            val type = CardTypeDetector.detectCardType(value)
            setCreditCardIcon(type)
            // Goes through the text setter, so listeners fire and the watcher stays detached
            // during the write.
            text = StringResources.formatCardNumber(value, type)
        }
    }

    override fun getRawText(): String {
        return if (tdField?.params?.contains(FORM_OPTION_CREDIT_CARD_NUMBER) == true) {
            // Strips the grouping spaces, for example turning "1234 5678" into "12345678".
            Regex(" ").replace(text, "")
        } else {
            text
        }
    }

    companion object {
        /**
         * Option keys matched against the entries of tdField.params.
         */
        private const val FORM_OPTION_LOCKED = "TDFieldOptionLocked"
        private const val FORM_OPTION_VIEW_ONLY = "TDFieldOptionViewOnly"
        private const val FORM_OPTION_ASYNC_VALIDATION = "TDFieldOptionAsyncValidation"
        private const val FORM_OPTION_CREDIT_CARD_NUMBER = "TDFieldOptionCreditCard"
    }
}
