/*
 * A classifier that also exposes a name and a title.
 */
package core.lookup

import kotlin.reflect.KClassifier

interface LookupKey<T> : KClassifier {
    fun getName(): String
    fun getTitle(): String
}
