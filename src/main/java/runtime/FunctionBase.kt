/*
 * Function type that also reports how many parameters it takes.
 */
package runtime

interface FunctionBase<out R> : Function<R> {
    val arity: Int
}
