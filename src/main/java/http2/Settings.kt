/*
 * Keeps HTTP/2 setting values in an IntArray indexed by setting id, plus a bitmask recording which
 * ids were explicitly assigned. The set operator stores a value and sets its bit, and the typed
 * getters check that bit and fall back to a default when it is clear. merge copies only the
 * assigned entries of another instance over this one.
 */
package http2

/** HTTP/2 connection settings. */
class Settings {
    /**
     * Bit n is 1 once id n has been assigned; for example, after setting ids 1 and 7 it equals 130
     * (2 + 128).
     */
    private var set = 0
    private val values = IntArray(Settings.COUNT)

    /**
     * Returns the raw slot even when the id is unassigned, which then reads 0; use isSet or the
     * typed getters to tell an unset id from an explicit zero.
     */
    operator fun get(id: Int): Int = values[id]

    internal fun headerTableSize() =
            if (set and (1 shl HEADER_TABLE_SIZE) != 0)
                values[HEADER_TABLE_SIZE]
            else
                -1 // -1 signals no header table size initial value received.

    internal fun initialWindowSize() =
            if (set and (1 shl INITIAL_WINDOW_SIZE) != 0)
                values[INITIAL_WINDOW_SIZE]
            else
                65535 // Default if the value is not set explicitly.

    internal fun maxConcurrentStreams() =
            if (set and (1 shl MAX_CONCURRENT_STREAMS) != 0)
                values[MAX_CONCURRENT_STREAMS]
            else
                Int.MAX_VALUE // Default if the value is not set explicitly.

    internal fun maxFrameSize(defaultValue: Int) =
            if (set and (1 shl MAX_FRAME_SIZE) != 0)
                values[MAX_FRAME_SIZE]
            else
                defaultValue

    internal fun isSet(id: Int): Boolean {
        return (set and (1 shl id)) != 0
    }

    internal fun merge(other: Settings) {
        // Covers ids 0 to 9; ids left unset in other keep this instance's current values.
        for (id in 0..Settings.COUNT - 1) {
            if (other.isSet(id)) set(id, other.get(id))
        }
    }

    internal operator fun set(id: Int, value: Int): Settings {
        // Ids outside 0..9 are dropped without error, and this is still returned, so chained calls
        // keep working.
        if (id >= 0 && id < values.size) { // Discard unknown settings.
            set = set or (1 shl id)
            values[id] = value
        }
        return this
    }

    /**
     * Counts distinct assigned ids; setting the same id twice counts once.
     */
    internal fun size() = Integer.bitCount(set)

    companion object {
        internal const val COUNT = 10

        internal const val HEADER_TABLE_SIZE = 1
        internal const val MAX_CONCURRENT_STREAMS = 4
        internal const val MAX_FRAME_SIZE = 5
        internal const val INITIAL_WINDOW_SIZE = 7
    }
}
