package app.json

import app.templating.model.FormTemplate
import kotlin.reflect.KClass

/**
 * The deserializer for each target class. Entries are added here by hand; a class without one is
 * reported and left raw by the callers.
 */
object JsonDeserializerRegistry {

    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializer<*>> = mapOf(FormTemplate::class to FormTemplate)
}
