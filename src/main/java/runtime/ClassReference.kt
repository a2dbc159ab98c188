/*
 * Wraps a Java class as a declaration container without Kotlin reflection. Equality and hash code
 * depend only on the wrapped class, and listing members throws.
 */
package runtime

class ClassReference(override val jClass: Class<*>, moduleName:String) : DeclarationContainer {

    /**
     * Listing members needs Kotlin reflection, which is not available here.
     */
    override val members: Collection<kotlin.reflect.KCallable<*>>
        get() = throw KotlinReflectionNotSupportedError()

    /**
     * References to the same class are equal whatever module name they were built with.
     */
    override fun equals(other: Any?): Boolean {
        return other is ClassReference &&
                (jClass == other.jClass)

    }

    override fun hashCode(): Int {
        return jClass.hashCode()
    }

    override fun toString(): String {
        return "${jClass?.toString()} (Kotlin reflection is not available)"
    }
}
