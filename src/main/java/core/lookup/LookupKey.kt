package core.lookup

import kotlin.reflect.KClassifier as LookupElement

/**
 * T is unused by these methods; it types the key for callers.
 */
interface LookupKey<T> : LookupElement {
    fun getName(): String
    fun getTitle(): String
}
