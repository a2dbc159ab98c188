/*
 * Builds field visuals and options from form field data. The drawable and color-list helpers map a
 * selected or focused state to one color and every other state to a default. The color scheme
 * falls back to fixed colors or the field's layout colors when the shared defaults give none.
 * Options come from the field's "options" entry as a list of FieldOption.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.get
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager
import theme.ColorRole
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Border color used when the field defines no layout border color.
 */
val defaultBorderColor: Int = Color.parseColor("#E5E8E8")

fun createStateDrawable(
        radius: Float,
        strokeWidth: Int,
        strokeColor: Int,
        fillColor: Int,
        defaultStrokeColor: Int,
        defaultFillColor: Int): Drawable {

    // A StateListDrawable uses the first entry that matches. The selected entry must therefore
    // come before the empty catch-all, or the catch-all would match every state.
    return StateListDrawable().apply {
        addState(
                intArrayOf(android.R.attr.state_selected),
                createGradientDrawable(radius, strokeWidth, strokeColor, fillColor),
        )
        addState(
                intArrayOf(),
                createGradientDrawable(radius, strokeWidth, defaultStrokeColor, defaultFillColor)
        )
    }
}

private fun createGradientDrawable(radius: Float, strokeWidth: Int, strokeColor: Int, fillColor: Int): Drawable =
        GradientDrawable().apply {
            cornerRadius = radius
            setStroke(strokeWidth, strokeColor)
            setColor(fillColor)
        }

/**
 * Selected and focused both resolve to selectedColor, and any other state resolves to
 * defaultColor; entries are matched in order.
 */
fun createColorStateList(selectedColor: Int, defaultColor: Int): ColorStateList {
    return ColorStateList(
            arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf()
            ),
            intArrayOf(selectedColor, selectedColor, defaultColor)
    )
}

fun createColorScheme(context: Context, field: FormField): ColorProvider {
    val colorSet = ColorSet.fromDataObject(context, field)

    return object : ThemedColorManager(colorSet, context) {
        override fun getColor(colorName: ColorRole): Int {
            // Fixed colors and layout colors are used only when the shared defaults resolve to
            // null; roles not listed here go to the parent manager.
            return ColorProvider.DEFAULTS.resolveColor(context, colorName, palette) ?: when (colorName) {
                ColorRole.SELECTED_BORDER, ColorRole.ACTIVE -> 0xFF0060FC.toInt()
                ColorRole.BORDER -> this.colorSet.layoutBorderColor ?: defaultBorderColor
                ColorRole.SELECTED_BACKGROUND -> 0xFFE2F3FF.toInt() // Selected background
                ColorRole.BACKGROUND -> this.colorSet.layoutBackgroundColor ?: Color.WHITE
                ColorRole.DEFAULT -> 0xFF565757.toInt() // Default
                else -> super.getColor(colorName)
            }
        }
    }
}

/**
 * If "options" is a JSONObject, it is converted by the deserializer registered for JSONArray. When
 * that lookup fails or returns null, the original value is kept. Only a JSONArray result is parsed
 * into options; anything else, or a missing entry, gives an empty list.
 */
fun parseFieldOptions(field: FormField) = field["options"]

        .let { options ->
            (options as? JSONObject)

                    ?.let {
                        // A missing registry entry becomes a failure that is logged and turned
                        // into null, not an exception for the caller.
                        runCatching {
                            JsonDeserializerRegistry.jsonDeserializableMap[JSONArray::class] as JsonDeserializer<*>?
                                    ?: error("No [${JsonDeserializer::class.simpleName}] found for class ${JSONArray::class}. It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap")
                        }.onFailure {
                            TdLog.error(JsonDeserializerRegistry, it.message)
                        }.getOrNull()
                                ?.fromJsonOrNull(it)
                                ?: options
                    }
                    ?: options
        }

        .let { it as? JSONArray }

        .let {
            it?.let { FieldOption.Factory.fromJson(it) }
                    .orEmpty()
        }
