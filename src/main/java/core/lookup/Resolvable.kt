package core.lookup

import kotlin.reflect.KCallable

/**
 * Joins KCallable and Function under one result type R.
 */
interface Resolvable<R> : KCallable<R>, Function<R>
