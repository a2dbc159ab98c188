/*
 * Packs major, minor and patch into one int that drives ordering, equality and hashing; CURRENT is
 * 1.6.0, taken from Versions.
 */
package app.util

/**
 * Version made of major, minor and patch components, each in 0..255
 */
class Version(
    private val major: Int,
    private val minor: Int,
    private val patch: Int
) : Comparable<Version> {

    private val versionCode: Int = encode(major, minor, patch)

    private fun encode(major: Int, minor: Int, patch: Int): Int {
        // Out-of-range components throw IllegalArgumentException, so such a Version is never
        // built.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // For example, 1.6.0 encodes as 65536 + 1536 + 0 = 67072.
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun compareTo(other: Version): Int {
        // Codes lie in 0..16777215, so the sign of the difference gives the order.
        return this.versionCode - other.versionCode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        return this.versionCode == other.versionCode
    }

    override fun hashCode(): Int = versionCode

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        @JvmField
        val CURRENT: Version = Versions.current()
    }
}
