package com.gardafen.members.sdk.views

import android.content.Context
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.resources.Drawables
import app.typography.ButtonStyles
import app.typography.TextAlignment2
import app.typography.TextTypography
import app.typography.TypographyStyles
import app.ui.ColorUtils as ColorResolver
import app.ui.TdLog
import app.ui.resolveStyleKind
import app.ui.DimensionHelper as DensityUtils
import colors.ColorProvider
import theme.ColorRole
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.ButtonKind
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONObject
import java.util.Locale

/** Display state of a call to action item built from a form field. */
class CallToActionItem(private val context: Context, field: FormField, colorManager: ColorProvider) {

    /** Full text of the item. */
    private var text: String = field.title ?: ""

    /** Heading of the item. */
    var heading: String? = null
        private set

    /** Subtitle of the item. */
    var subtitle: String? = null
        private set

    /** Option to use the medium header font. */
    private val mediumHeader: Boolean = field.params?.contains("TDFieldOptionFontMediumHeader") == true

    /** Option to mark the item as inactive. */
    val isInactive: Boolean = field.params?.contains("TDFieldOptionIsInactive") == true

    /** Option to indicate the call button. */
    private val callButton: Boolean = field.params?.contains("TDFieldOptionButtonCall") == true

    /** Option to indicate the fax button. */
    private val faxButton: Boolean = field.params?.contains("TDFieldOptionButtonFax") == true

    /** Background color from the color manager. */
    var backgroundColor : Int = colorManager.getColor(ColorRole.BACKGROUND)
        private set

    /** Background style. */
    val background: ButtonKind = resolveStyleKind(backgroundColor, field.layout)

    /** Font style. */
    val font: TextTypography

    /** Heading font style. */
    val headerFont: TextTypography

    /** Color of the text. */
    val textColor: Int

    /** Default text color. */
    val defaultTextColor: Int

    /** Color of the tint. */
    val tintColor: Int

    /** Image value. */
    val imageRes: Int?

    /** Icon drawable. */
    val iconRes: Int?

    /** Horizontal text alignment. */
    val textAlign: TextAlignment2?

    /** Elevation of the field. */
    val elevation: Float?

    /** Rotation angle of the field */
    val rotation: Float

    /** Field the item is built from. */
    private val data: FormField = field

    /** Init the new instance of class. */
    init {
        // This runs after text and data are initialized, because setText reads both; moving it
        // above their declarations would break heading and subtitle.
        setText(text)
        // A typography from the layout wins. Otherwise the medium header option comes first, then
        // call or fax buttons use body text, and everything else uses bold.
        font = TextTypography.fromData(data.layout)
            ?: if (mediumHeader) ButtonStyles.buttonMedium else (if (callButton || faxButton) TypographyStyles.bodyRegular else ButtonStyles.buttonBold)
        headerFont = TypographyStyles.captionRegular
        textColor = colorManager.getColor(ColorRole.TEXT)
        defaultTextColor = textColor
        // Only a string tintColor value is resolved; any other value or none falls back to the
        // text color.
        tintColor = (FieldUtils.getValue(field, "tintColor") as? String)?.let {
            ColorResolver.resolveNamedColor(context, it)
        } ?: textColor

        // image
        imageRes = field.image?.let { FieldUtils.getResourceId(context, it).takeIf { res -> res != 0 } }
        // icon
        iconRes = if (callButton) Drawables.CALL_ICON else if (faxButton) Drawables.FAX_ICON else null
        // text alignment
        textAlign = when (iconRes != null) {
            // An icon forces left alignment and overrides the layout's alignment.
            true -> TextAlignment2.LEFT
            else -> field.layout?.textAlign
        }
        elevation = field.layout?.elevation?.let { DensityUtils.dpToPx(it) }
        val rotateImage180 = field.params?.contains("TDFieldOptionRotateIcon180") == true
        rotation = if (rotateImage180) 180f else 0f
    }

    private val firstLineCapitalized: String?
        get() {
            // Without a newline the whole text is the first line; a blank first line gives null.
            val firstLine = text.substringBefore('\n').takeIf { it.isNotBlank() }
            return firstLine?.replaceFirstChar { c -> c.titlecase() }
        }

    /** Subtitle of the button */
    private fun buildSubtitle(): String? {
        val hasSubtitle = data.params?.contains("TDFieldOptionSubtitle") == true
        // Without a newline this yields "", which is blank and gives null. For "call us\nnow",
        // heading is "Call us" and subtitle is "Now".
        return if (!hasSubtitle) null else text.substringAfter('\n', "").takeIf { l -> l.isNotBlank() }
            ?.replaceFirstChar { c -> c.titlecase() }
    }

    /** Builds the button name from the field name and the capitalized first line of the text. */
    fun buildButtonName(): String? {
        // A null or blank field name means no button name.
        val buttonName = data.name?.takeIf { it.isNotBlank() } ?: return null
        val first = firstLineCapitalized?.uppercase(Locale.getDefault())
        // For name "help" and text "call now", the result is "_CallToActionButton_help|CALL NOW".
        val suffixFirst = if (first != null) "|$first" else ""
        return "_CallToActionButton_$buttonName$suffixFirst"
    }

    /** Returns the UI timer values of the field when it has the UI timer option. */
    fun getUiTimerValues(): JSONObject? {
        val hasTimer = data.params?.contains("TDFieldOptionUItimer") == true
        var uiTimerValues : JSONObject?  = null
        if(hasTimer){
            val uiTimerValuesField = FieldUtils.getValue(data, "ui_timer_values")
            // A value that is not a JSONObject is treated as absent.
            val uiTimerValuesStateRoot = when(uiTimerValuesField is JSONObject)
            {true -> uiTimerValuesField as JSONObject? else -> null}
            uiTimerValues = uiTimerValuesStateRoot
            if (uiTimerValuesStateRoot != null) {
                // Deserialize through the registered deserializer, falling back to the raw value
                val registry = JsonDeserializerRegistry
                // A missing deserializer throws here. The error is logged and the raw object is
                // returned.
                val deserializerResult = runCatching {
                    registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<*>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. " +
                                "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }
                deserializerResult.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
                // A null result from the deserializer also falls back to the raw object.
                uiTimerValues = (deserializerResult.getOrNull()?.fromJsonOrNull(uiTimerValuesStateRoot)
                    ?: uiTimerValuesStateRoot) as JSONObject?
            }
        }

       return uiTimerValues
    }

    /** Sets the full text and derives the heading and subtitle from it. */
    fun setText(fullText: String) {
        text = fullText
        // Heading and subtitle change only here, and both are recomputed on every text change.
        heading = firstLineCapitalized
        subtitle = buildSubtitle()
    }
}
