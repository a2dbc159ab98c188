/*
 * Looks up constants of the given enum class by their TextSource string. The throwing, fallback
 * and nullable forms all delegate to StringEnumLookup.
 */
package core.enums

import app.ui.TextSource
import kotlin.reflect.KClass

open class EnumParser<T>(private val enumClass: KClass<T>) :
    StringEnumLookup<T> where T : Enum<T>, T : TextSource {

    /**
     * Throws IllegalStateException when no constant's string matches.
     */
    fun fromString(string: String): T = StringEnumLookup.fromStringOrThrow(this, string)

    fun fromStringOrElse(string: String, block: (String) -> T) =
        StringEnumLookup.fromStringOrElse(this, string, block)

    override fun fromStringOrNull(string: String): T? = StringEnumLookup.findByString(this, string)

    override fun getEnumClass(): KClass<T> = enumClass

}
