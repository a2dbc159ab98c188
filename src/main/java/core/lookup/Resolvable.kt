package core.lookup

import kotlin.Function as Producer
import kotlin.reflect.KCallable as Invocable

/**
 * Joins Invocable and Producer under one result type R.
 */
interface Resolvable<R> : Invocable<R>, Producer<R>
