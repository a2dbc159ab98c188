package core.lookup

import base.Producer

/**
 * Joins Invocable and Producer under one result type R.
 */
interface Resolvable<R> : Invocable<R>, Producer<R>
