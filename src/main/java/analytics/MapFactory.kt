/*
 * Builds a new mutable HashMap holding one update-source key and its value.
 */
@file:JvmName("MapFactory")

package analytics

fun singletonMap(key: UpdateSource, value: Any): HashMap<UpdateSource, Any> {
    val map = HashMap<UpdateSource, Any>()
    map.put(key, value)
    return map
}
