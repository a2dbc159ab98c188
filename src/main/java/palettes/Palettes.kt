package palettes

import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils
import palette.Palette

/** A palette with at least one colour; an empty one leaves every colour to the caller's fallback. */
fun Palette.isUsable(): Boolean = properties.isNotEmpty()

/**
 * The stored palette with that id (palettes are kept by the screen store), or an empty palette
 * when there is none.
 */
fun getPaletteFor(paletteName: String): Palette =
    SdkCore.analytics?.palettes?.firstOrNull { it.paletteId == paletteName }
        ?: Palette(paletteName, HashMap())

/** The id of the palette a field's colours come from (its "paletteId" value, as chat messages carry it). */
val FormField.paletteName: String?
    get() = FieldUtils.getValue(this, "paletteId") as? String
