package app.screens

import java.util.Locale

/** A pharmacy's distance as the lists show it: miles with one decimal ("2.345" reads "2.3 mi"). */
object DistanceFormatter {

    /** A value that is no number is shown as it came. */
    @JvmStatic
    fun format(distance: String): String {
        val miles = distance.trim().toDoubleOrNull() ?: return distance
        return String.format(Locale.US, "%.1f mi", miles)
    }
}
