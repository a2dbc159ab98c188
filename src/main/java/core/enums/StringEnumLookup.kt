/*
 * Defines enum lookup by TextSource string; the companion helpers build the throwing and fallback
 * forms on top of fromStringOrNull.
 */
package core.enums

import app.ui.TextSource
import kotlin.reflect.KClass

interface StringEnumLookup<T> where T : Enum<T>, T : TextSource {

    companion object {

        fun <T> fromStringOrThrow(lookup: StringEnumLookup<T>, string: String): T where T : Enum<T>, T : TextSource =
            lookup.fromStringOrNull(string) ?: error("No Enum with string = [$string] is found!")

        fun <T> fromStringOrElse(lookup: StringEnumLookup<T>, string: String, block: (String) -> T) where T : Enum<T>, T : TextSource =
            lookup.fromStringOrNull(string) ?: block(string)

        fun <T> findByString(lookup: StringEnumLookup<T>, string: String): T? where T : Enum<T>, T : TextSource =
            lookup.getEnumClass().java.enumConstants?.firstOrNull { it.string == string }
    }

    fun fromStringOrNull(string: String): T?

    fun getEnumClass(): KClass<T>

}
