/*
 * Serializable base for lambdas that fixes their arity at construction and builds toString with
 * Kotlin's Reflection.renderLambdaToString.
 */
package runtime

import java.io.Serializable
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class Lambda<out R>(override val arity: Int) : FunctionBase<R>,
    Serializable {
    override fun toString(): String {
        return Reflection.renderLambdaToString(this)
    }
}
