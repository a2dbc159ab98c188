/*
 * Supplies the calling thread's ThreadLocalRandom, so threads never share one generator.
 */
package random

import rng.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
