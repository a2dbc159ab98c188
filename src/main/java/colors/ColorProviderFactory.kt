package colors

import android.content.Context
import com.gardafen.members.sdk.data.FormField
import palette.Palette

/** Makes the colour manager of a field: its own colours and layout colours over the palette. */
object ColorProviderFactory {

    @JvmStatic
    fun create(context: Context, field: FormField, palette: Palette): ColorProvider =
        ThemedColorManager(ColorSet.fromDataObject(context, field, palette), context)
}
