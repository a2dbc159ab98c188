/*
 * Styles form TextViews. applyLinks keeps each FieldLink whose string occurs in the text, then
 * asks the two private helpers for that link's movement method and span and applies them to a
 * spannable copy. Other helpers tint compound drawables, map alignment to gravity, hide blank text
 * and apply typography with an optional cap on font scaling.
 */
package app.forms

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.screens.ScreenCallbacks
import app.typography.TextAlignment2 as TextAlignment
import app.typography.TextTypography
import app.ui.ClickableSpanMovement
import app.ui.DimensionHelper
import app.ui.FontStyles
import app.ui.ClickableSpanMovement as SpanTouchMovement
import app.ui.StyleTypefaceSpan
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.ActivatableClickableSpan

private fun createMovementMethod(link: FieldLink): MovementMethod? {
    val url = link.url
    val string = link.string
    val urlBlank = url.isNullOrBlank()
    val stringBlank = string.isNullOrBlank()
    val isActionLink = !urlBlank && !stringBlank && (
        url.startsWith("http://gardafen/action/call") ||
        url.startsWith("http://gardafen/action/screen")
    )
    
    return when {
        isActionLink -> ClickableSpanMovement.getInstance()
        !urlBlank && !stringBlank && url == "http://bold" -> LinkMovementMethod.getInstance()
        !urlBlank && !stringBlank -> SpanTouchMovement()
        else -> null
    }
}

private fun createLinkStyle(link: FieldLink, color: Int, textStyle: TextStyle, controllerActions: ScreenCallbacks): CharacterStyle? {
    val url = link.url
    val string = link.string
    val urlBlank = url.isNullOrBlank()
    val stringBlank = string.isNullOrBlank()
    val isActionLink = !urlBlank && !stringBlank && (
        url.startsWith("http://gardafen/action/call") ||
        url.startsWith("http://gardafen/action/screen")
    )
    
    // Action links get no span here, so applyLinks skips them after it has already set their
    // movement method.
    if (isActionLink) return null

    return when {
        !urlBlank && !stringBlank && url == "http://bold" -> StyleTypefaceSpan(textStyle.inBold().typeface)
        // Other links become clickable spans in the given color, and a click passes the link url
        // to setTitle.
        !urlBlank && !stringBlank -> object : ActivatableClickableSpan(color) {
            override fun onClick(textView: View) {
                controllerActions.setTitle(link.url)
            }
        }
        else -> null
    }
}

fun TextView.tintCompoundDrawables(color: Int) {
    compoundDrawables.forEach { drawable ->
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.applyLinks(links: List<FieldLink>, color: Int = 0xFF0060FC.toInt(), controllerActions: ScreenCallbacks) {
    text?.let { t ->
        val string = SpannableString(t)
        // Only links with a non-blank url and string that occur in the text are kept; if none
        // remain, the text is left untouched.
        val filteredLinks = links.filter { link ->
            val linkString = link.string
            !link.url.isNullOrBlank() && !linkString.isNullOrBlank() && string.contains(linkString)
        }
        
        if (filteredLinks.isEmpty()) return@let
        
        filteredLinks.forEach { link ->
            movementMethod = createMovementMethod(link)
            val style = createLinkStyle(
                link, color, 
                TextStyle(typeface ?: FontStyles.regularFont().typeface, textSize), 
                controllerActions
            ) ?: return@forEach
            
            val linkString = link.string
            // Only the first occurrence of the link string is spanned.
            val startIndex = string.indexOf(linkString)
            string.setSpan(style, startIndex, startIndex + linkString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(string, TextView.BufferType.SPANNABLE)
    }
}

fun TextView.setTextAlign(textAlign: TextAlignment) {
    gravity = when (textAlign) {
        TextAlignment.LEFT -> Gravity.START
        TextAlignment.CENTER -> Gravity.CENTER
        TextAlignment.RIGHT -> Gravity.END
    }
}

fun TextView.setTextOrHide(sequence: CharSequence?) {
    text = sequence
    // Whitespace-only text is still assigned, but it hides the view with GONE.
    this.visibility = if (sequence.isNullOrBlank()) View.GONE else View.VISIBLE
}

fun TextView.applyTypography(typography: TextTypography, maxScale: Float? = null) {
    typeface = typography.font.typeface
    val originalSizePx = DimensionHelper.spToPx(typography.textSize)
    val finalSize = if (maxScale != null) {
        val metrics = Resources.getSystem().displayMetrics
        val scaledDensity = metrics.scaledDensity
        val density = metrics.density
        // Example: with scaledDensity 3.0, density 2.0 and maxScale 1.3, the ratio 1.5 exceeds
        // 1.3, so an original 48px becomes 48 / 3 × (2 × 1.3) = 41.6px.
        if (scaledDensity / density > maxScale) {
            // scale down by changing scalable pixel(sp) into density independent pixel(dp)
            // then change the dp back into px again at requested scale.
            ((originalSizePx / scaledDensity) * (density * maxScale))
        } else {
            originalSizePx
        }
    } else {
        originalSizePx
    }
    // The size is set in raw pixels because any scaling has already been applied above.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, finalSize)
    typography.lineHeight?.let {
        // Line height is truncated to an integer and converted with spToPx, and the maxScale cap
        // does not apply to it.
        TextViewCompat.setLineHeight(this, DimensionHelper.spToPx(it.toInt()))
    }
}

fun TextView.setTypography(typography: TextTypography) {
    applyTypography(typography)
}
