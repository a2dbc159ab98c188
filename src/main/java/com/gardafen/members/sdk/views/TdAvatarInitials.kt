/*
 * Shows initials in a circle whose fill, ring and text colors are all applied to one oval drawable
 * created at construction. Colors come either from a ColorProvider assigned to colorManager or
 * from color names passed to bindAvatar, and each overwrites what the other set. AvatarColorSet
 * builds such a provider from a chat sender's avatar colors and a field's palette.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.core.content.ContextCompat
import app.forms.formatInitials
import app.forms.StringResources.parseColor
import app.ui.ColorUtils as ColorResolver
import chat.ChatSender
import colors.ColorProvider
import colors.ColorSet
import colors.ThemedColorManager
import com.gardafen.members.sdk.data.FormField
import app.resources.ColorRes
import palettes.getPaletteFor
import palettes.paletteName
import theme.ColorRole

class TdAvatarInitials(context: Context, attrs: AttributeSet?) : TDTextView(context, attrs) {
    /**
     * Declared before init so the drawable exists when it becomes the background; later color
     * changes mutate this same instance.
     */
    private val backgroundDrawable: GradientDrawable = createBackground()
    var colorManager: ColorProvider? = null
        set(v) {
            field = v
            v?.let {
                backgroundDrawable.setColor(v.getColor(ColorRole.AVATAR_BACKGROUND))
                // The ring is recolored only when the provider's border color differs from its
                // default; otherwise the earlier ring stays.
                if(v.getColor(ColorRole.BORDER) != ColorProvider.DEFAULT){
                    backgroundDrawable.setStroke(1, v.getColor(ColorRole.BORDER))
                }
                setTextColor(v.getColor(ColorRole.AVATAR_TEXT))
            }
        }

    init {
        background = backgroundDrawable
        gravity = Gravity.CENTER
    }

    /**
     * The fill and the 1 px ring share the default avatar color, so no ring shows until a
     * different border color is applied.
     */
    private fun createBackground(): GradientDrawable {
        val borderColor = ContextCompat.getColor(context, ColorRes.avatarDefault)
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(borderColor)
        drawable.setStroke(1, borderColor)
        return drawable
    }

    fun bindAvatar(
        initials: String?,
        bgColor: String?,
        textColor: String?,
        strokeColor: String?
    ) {
        text = initials.formatInitials()

        // Without a stroke name the current ring is kept, while the fill and text colors are
        // resolved again on every call.
        if (strokeColor != null) {
            backgroundDrawable.setStroke(1, ColorStateList.valueOf(ColorResolver.resolveNamedColor(context, strokeColor)))
        }
        backgroundDrawable.setColor(ColorStateList.valueOf(ColorResolver.resolveNamedColor(context, bgColor)))
        setTextColor(ColorResolver.resolveNamedColor(context, textColor))

    }

    class AvatarColorSet(context: Context, colors: ColorSet) : ThemedColorManager(colors, context) {
        companion object {
            /**
             * A null sender or missing avatar colors leave the text and fill entries null in the
             * color set.
             */
            fun create(context: Context, sender: ChatSender?, field: FormField): AvatarColorSet {
                val textColor = sender?.avatarTextColor?.let { parseColor(it, context) }
                val bgColor = sender?.avatarColor?.let { parseColor(it, context) }

                val palette = getPaletteFor(field.paletteName ?: "")
                val colors =
                    ColorSet(
                        layoutBackgroundColor = null,
                        fieldTextColor = textColor,
                        fieldColor = bgColor,
                        palette = palette
                    )
                return AvatarColorSet(context, colors)
            }
        }

    }

    /**
     * Changes only the text; the colors stay as last set.
     */
    fun setInitials(initials: String?) {
        text = initials.formatInitials()
    }
}
