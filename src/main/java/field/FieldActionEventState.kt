/*
 * Pairs one action event with the field states tied to it, parsed from an object holding "event"
 * and "states". The event is parsed by FieldActionEvent.Factory and each state by
 * FieldState.Factory, so their fallback rules apply here too.
 */
package field

import app.json.JsonDeserializer
import org.json.JSONObject

data class FieldActionEventState(val event: FieldActionEvent, val states: List<FieldState>) {
    companion object {
        @JvmField
        val Factory = FieldActionEventStateParser()

        const val STATES_KEY = "states"

        private const val EVENT_KEY: String = "event"
    }

    class FieldActionEventStateParser : JsonDeserializer<FieldActionEventState> {
        override fun fromJson(rawData: JSONObject): FieldActionEventState {
            // getJSONObject throws JSONException when "event" is missing or not an object, so the
            // whole parse fails.
            val eventJson = rawData.getJSONObject(EVENT_KEY)
            val event = FieldActionEvent.Factory.fromJson(eventJson)

            // A missing or non-array "states" also throws.
            val statesJson = rawData.getJSONArray(STATES_KEY)
            val states = ArrayList<FieldState>()
            // Entries that are not JSON objects are skipped
            for (i in 0 until statesJson.length()) {
                val stateJson = statesJson.optJSONObject(i)
                // The "?: continue" exits this iteration for a null entry.
                val state = stateJson?.let { FieldState.Factory.fromJson(it) } ?: continue
                states.add(state)
            }

            return FieldActionEventState(event, states)
        }
    }
}
