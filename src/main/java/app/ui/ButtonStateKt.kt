/*
 * Builds four-state button backgrounds. resolveStyleKind sorts a fill colour into PRIMARY,
 * SECONDARY or OTHER, and buildStateList turns that kind plus an optional layout border into
 * default, focused, pressed and disabled StateDrawable styles. The styled kinds come back only
 * when the SDK context reports accessibility enabled; otherwise every button gets contrast-derived
 * colours. All four styles share one corner radius and border width.
 */
@file:JvmName("ButtonStateKt")

package app.ui

import android.graphics.Color
import com.gardafen.members.sdk.SdkCore as GardafenSdk
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.FieldLayout2
import com.gardafen.members.sdk.utils.ButtonKind
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.StateDrawable

/**
 * No layout is passed, so no border is drawn and the kind can only be PRIMARY or OTHER, because
 * SECONDARY needs a layout.
 */
fun buildDefaultStateList(color: Int, cr: Float): StateDrawable {
    return buildStateList(color, cr)
}

fun buildStateList(
    color: Int,
    cr: Float = GardafenSdk.getCachedPixelSize().toFloat(),
    layout: FieldLayout2? = null
): StateDrawable {
    val border = layout?.let { BorderStyle.fromLayoutOrNull(it) }
    val kind = resolveStyleKind(color, layout)

    val isPrimary = kind == ButtonKind.PRIMARY
    val isSecondary = kind == ButtonKind.SECONDARY

    // Kind OTHER takes its accent from contrastColor of the fill, while the two styled kinds share
    // one fixed accent.
    val colors = if (!isPrimary && !isSecondary) ColorUtils.contrastColor(color) else 0xFF3E267F.toInt()

    val crStyle = cr
    // Without a layout, or when BorderStyle yields none, the border width and colour both fall
    // back to 0.
    val bwStyle = border?.thickness?.toFloat() ?: 0f
    val bcStyle = border?.color ?: 0

    val defaultStyle = StateDrawable.StateDrawableStyle(
        color = color,
        borderColor = bcStyle,
        borderWidth = bwStyle,
        cornerRadius = crStyle
    )
    val pressedStyle = StateDrawable.StateDrawableStyle(
        color = if (isSecondary) color else colors,
        borderColor = colors,
        borderWidth = bwStyle,
        cornerRadius = crStyle
    )
    val focusedStyle = StateDrawable.StateDrawableStyle(
        color = if (isPrimary || isSecondary) 0xFFF0E6F4.toInt() else colors,
        borderColor = colors,
        borderWidth = bwStyle,
        cornerRadius = crStyle
    )
    val disabledStyle = StateDrawable.StateDrawableStyle(
        color = if (isSecondary) color else 0xFFE5E8E8.toInt(),
        borderColor = 0xFFB1B3B3.toInt(),
        borderWidth = bwStyle,
        cornerRadius = crStyle
    )
    return StateDrawable().apply {
        setStyle(StateDrawable.State.DEFAULT, defaultStyle)
        setStyle(StateDrawable.State.FOCUSED, focusedStyle)
        setStyle(StateDrawable.State.PRESSED, pressedStyle)
        setStyle(StateDrawable.State.DISABLED, disabledStyle)
    }
}

fun resolveStyleKind(color: Int, layout: FieldLayout2?): ButtonKind {
    if (!FieldUtils.isAccessibilityEnabled(GardafenSdk.getContext())) return ButtonKind.OTHER
    if (color == ColorUtils.primaryColor(GardafenSdk.getContext())) {
        return ButtonKind.PRIMARY
    }
    // The primary check runs first, so a fill equal to the primary colour is PRIMARY even when it
    // is white. A white fill with no layout, or whose layout gives no border, is OTHER.
    if (color == Color.WHITE && BorderStyle.fromLayoutOrNull(layout ?: return ButtonKind.OTHER) != null) {
        return ButtonKind.SECONDARY
    }
    return ButtonKind.OTHER
}
