/*
 * Resolves app colours and builds colour state lists and drawables for fields, text, state
 * overlays and text cursors. resolveNamedColor maps string names onto the per-role getters,
 * resource colours, fixed constants or parsed hex. parseHexColor logs a parse error and returns
 * the caller's default instead of throwing. The state-list builders rely on ColorStateList taking
 * the first matching row, so specific states come before the empty catch-all row.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import app.core.ContrastUtils
import app.ui.DimensionHelper as DensityUtils
import androidx.core.content.ContextCompat.getColor as resolveColor
import app.resources.ColorRes
import app.resources.Drawables
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import androidx.core.graphics.ColorUtils as CoreColorUtils

/**
 * Colours set on GardafenSdk take precedence over the resource colours wherever both exist.
 */
object ColorUtils {

    /**
     * This is a linear ARGB blend: ratio 0 returns color1, 1 returns color2, and 0.5 gives the
     * midpoint of each channel.
     */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        return CoreColorUtils.blendARGB(color1, color2, ratio)
    }

    @JvmStatic
    fun primaryColor(context: Context): Int {
        return GardafenSdk.primaryColor?.toInt()
            ?: resolveColor(context, ColorRes.primary)
    }

    @JvmStatic
    fun resolveNamedColor(context: Context, name: String?): Int {
        // Starts from the neutral resource colour, which is the result for null, empty and
        // unmatched names.
        var color = resolveColor(context, ColorRes.neutral)
        if (name.isNullOrEmpty()) return color

        // Exact, case-sensitive names are matched first; only names missing from this table reach
        // the prefix and substring checks below.
        when (name) {
            "lightBlue" -> color = tertiaryColor(context)
            "gray" -> color = resolveColor(context, ColorRes.gray)
            "lightGray" -> color = resolveColor(context, ColorRes.lightGray)
            "lighterGray" -> color = resolveColor(context, ColorRes.lighterGray)
            "darkGray" -> color = resolveColor(context, ColorRes.darkGray)
            "messageCellGray" -> color = resolveColor(context, ColorRes.messageCellGray)
            "semiTransparentWhite" -> color = 0x33FFFFFF.toInt()
            "purple", "primary" -> {
                color = primaryColor(context)
            }

            "green" -> color = secondaryColor(context)
            "greenAccessible" -> color = resolveColor(context, ColorRes.greenAccessible)
            "white" -> color = Color.WHITE
            "black" -> color = Color.BLACK
            "clear" -> color = 0x00FFFFFF.toInt()
            "error" -> color = errorColor(context)
            "errorText" -> color = errorTextColor(context)
            "cvsRed" -> color = resolveColor(context, ColorRes.cvsRed)
            "red" -> color = Color.RED
            "partner_healthiestyou_orange" -> {
                color = 0xFFF57C00.toInt()
            }

            "fieldTitleLabelTextColor" -> color = resolveColor(context, ColorRes.fieldTitleLabelTextColor)
            else -> {
                // The checks run in order, so a "0x" name never reaches the substrings and
                // "yellowOrange" becomes yellow. The substring tests ignore case but the "0x"
                // prefix test does not, so a "#" name falls through to them.
                when {
                    name.startsWith("0x") -> {
                        // An unparsable hex string yields the neutral colour, because that colour
                        // is passed as the default.
                        color = parseHexColor(name, color)
                    }

                    name.contains("yellow", ignoreCase = true) -> {
                        color = Color.YELLOW
                    }

                    name.contains("cyan", ignoreCase = true) -> {
                        color = Color.CYAN
                    }

                    name.contains("orange", ignoreCase = true) -> {
                        color = 0xFFFFB600.toInt()
                    }
                }
            }
        }
        return color
    }

    @JvmStatic
    fun parseHexColor(colorHex: String, defaultColor: Int): Int {
        // Strips one leading "0x" or "#". In multiline mode the anchor also matches just after
        // each newline.
        val colorHexResult = colorHex.replace("(?m)^(0x|#)".toRegex(), "")
        return Result.runCatching {
            // Six digits give an opaque RRGGBB colour. Eight are read as AARRGGBB, so "0x80FF0000"
            // becomes argb(128, 255, 0, 0).
            when (colorHexResult.length) {
                6 -> {
                    val red = colorHexResult.substring(0, 2).toInt(16)
                    val green = colorHexResult.substring(2, 4).toInt(16)
                    val blue = colorHexResult.substring(4, 6).toInt(16)
                    Color.rgb(red, green, blue)
                }

                8 -> {
                    val alpha = colorHexResult.substring(0, 2).toInt(16)
                    val red = colorHexResult.substring(2, 4).toInt(16)
                    val green = colorHexResult.substring(4, 6).toInt(16)
                    val blue = colorHexResult.substring(6, 8).toInt(16)
                    Color.argb(alpha, red, green, blue)
                }

                else -> {
                    // Both a wrong length and a non-hex digit rejected by toInt(16) end up as a
                    // logged failure replaced by defaultColor.
                    throw IllegalStateException("Hex color length must be of size 6 or 8 [$colorHex]")
                }
            }
        }.onFailure { error: Throwable ->
            TdLog.error(ColorUtils::class.java, "error parsing HEX color: ${error.message}")
        }.getOrDefault(defaultColor)
    }

    /**
     * Builds a field background whose fill and 1 dp stroke follow the view state. It is not
     * JvmStatic, so Java callers reach it through INSTANCE.
     */
    fun buildFieldBackground(
        cornerRadius: Float = 0f,
        darkStroke: Boolean = false
    ): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        // The stroke list has no disabled row, so a disabled field keeps its focused, pressed or
        // fallback stroke; darkStroke changes only the fallback.
        val strokeColors = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xFF0060FC.toInt(),
                0xFF0060FC.toInt(),
                if (darkStroke) 0xFFC9311A.toInt() else 0xFFE5E8E8.toInt()
            )
        )
        // The disabled row comes first, so a disabled field shows the disabled fill even while
        // focused. The empty set must stay last as the catch-all.
        val colors = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xFFE5E8E8.toInt(), 0xFFE2F3FF.toInt(), 0xFFE2F3FF.toInt(), 0xFFF7F9F9.toInt()
            )
        )
        gradientDrawable.cornerRadius = cornerRadius
        gradientDrawable.setColor(colors)
        gradientDrawable.setStroke(DensityUtils.dpToPx(1), strokeColors)
        return gradientDrawable
    }

    /**
     * Uses the same row order as the field fill, so these text colours pair state for state with
     * buildFieldBackground.
     */
    fun textColorStateList(): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(
                0xFF696B6B.toInt(),
                0xFF0060FC.toInt(),
                0xFF0060FC.toInt(),
                0xFF565757.toInt()
            )
        )
    }

    /**
     * The defaults go through withAlpha: pressed is black at alpha 89, and focused is the given
     * colour at alpha 51.
     */
    fun createStateBackground(
        pressedColor: Int = 0xFF000000.toInt().withAlpha(0.35f),
        focusedColor: Int = 0xFF0060FC.toInt().withAlpha(0.2f)
    ): Drawable {

        return GradientDrawable().apply {
            // Focused is matched before pressed, so a view that is both shows focusedColor; every
            // other state is transparent.
            color = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(
                    focusedColor, pressedColor, Color.TRANSPARENT
                )
            )
        }
    }

    @JvmStatic
    fun errorTextColor(context: Context): Int {
        return GardafenSdk.errorTextColor?.toInt() ?: resolveColor(context, ColorRes.errorText)
    }

    @JvmStatic
    fun errorColor(context: Context): Int {
        return GardafenSdk.errorColor?.toInt() ?: resolveColor(context, ColorRes.error)
    }

    private fun cursorDrawableRes(colorCode: String?): Int {
        // Only "purple" and "green" pick their own drawable; null and every other code keep the
        // default cursor.
        var cursorDrawable: Int = Drawables.defaultCursorDrawable
        GardafenSdk.updateCachedPixelSize()
        colorCode?.let {
            when (colorCode) {
                "purple" -> cursorDrawable = Drawables.purpleCursorDrawable
                "green" -> cursorDrawable = Drawables.greenCursorDrawable
            }
        }
        return cursorDrawable
    }

    /**
     * The shade shown while pressed: the colour blended 35% towards black, the same darkening as
     * the black 0.35 overlay of createStateBackground.
     */
    @JvmStatic
    fun pressedColor(color: Int): Int {
        // blendARGB keeps 65% of each channel and adds 35% of black, so a channel of 200 becomes
        // 130. Alpha is blended too, so an opaque colour stays opaque.
        return blendColors(color, Color.BLACK, 0.35f)
    }

    @JvmStatic
    fun contrastColor(bgColor: Int): Int {
        return ContrastUtils.contrastColor(bgColor)
    }

    @JvmStatic
    fun tertiaryColor(context: Context): Int {
        // Falls back to the neutral resource, so without an SDK value "lightBlue" resolves to the
        // same colour as an unknown name.
        return GardafenSdk.tertiaryColor?.toInt()
            ?: resolveColor(context, ColorRes.neutral)
    }

    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun setCursorColor(fieldToChange: EditText, colorCode: String?) {
        val cursorDrawable = cursorDrawableRes(colorCode)
        // From API 29 the public setter takes the resource id; older versions write the private
        // mCursorDrawableRes field by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fieldToChange.setTextCursorDrawable(cursorDrawable)
        } else {
            try {
                val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                field.isAccessible = true
                field[fieldToChange] = cursorDrawable
            } catch (e: Exception) {
                TdLog.debug(
                    this, e.message
                )
            }
        }
    }

    /**
     * Unlike the other role getters this is not JvmStatic, so Java calls it through
     * ColorUtils.INSTANCE.
     */
    fun secondaryColor(context: Context): Int {
        return GardafenSdk.secondaryColor?.toInt()
            ?: resolveColor(context, ColorRes.secondary)
    }
}
