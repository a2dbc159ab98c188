/*
 * Shows a flat list of provider rows built from a JSON array of cells, each holding a cell_data
 * object. Selecting a row opens the provider profile as a modal screen, passing the row's JSON.
 * When the screen is re-entered through a stack refresh, the screen's filter_data object is merged
 * into urlParams.
 */
package app.screens

import analytics.ScreenEvent
import analytics.UpdateSource
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.model.ProviderItem as ProviderCell
import app.ui.TdLog
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONObject

open class ProviderListViewController : RowAdapter() {

    override fun isGrouped(): Boolean {
        return false
    }

    override fun buildListItems() {
        // A null itemsJson returns before the clear, so the existing rows stay. Entries that are
        // not objects or lack cell_data are skipped.
        val cells = itemsJson ?: return
        listItems.clear()
        for (i in 0 until cells.length()) {
            val cell = cells.optJSONObject(i) ?: continue
            val cellData = cell.optJSONObject("cell_data") ?: continue
            // The row keeps the whole cell object as well as the title and subtitle, so
            // onRowSelected can receive it.
            val row = ProviderCell(
                cellData.optString("title"),
                cellData.optString("subtitle"),
                cell,
                this
            )
            // Missing string keys read as empty strings and missing boolean keys read as false.
            row.locationSubtitle = cellData.optString("location_subtitle")
            row.availableNow = cellData.optString("available_now")
            row.bhAcceptsVideo = cellData.optBoolean("accepts_video")
            row.bhCanPrescribe = cellData.optBoolean("can_prescribe")
            row.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist")
            row.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false)
            row.profileImage = cellData.optString("profile_image")
            row.graySubtitle = cellData.optString("gray_subtitle")
            row.vpcpLabel = cellData.optString("vpcp_label")
            row.vpcpTooltip = cellData.optString("vpcp_tooltip")
            listItems.add(row)
        }
    }

    /**
     * Every row opens the same ConsultationBhProviderProfile modal; only the data differs.
     */
    override fun onRowSelected(data: JSONObject?) {
        val action = Action()
        action.type = "modal_screen"
        action.value = "ConsultationBhProviderProfile"
        action.data = data
        onAction( action, null)
    }

    override fun onScreenEntered(activityType: ScreenEvent, map: HashMap<UpdateSource, Any>?) {
        super.onScreenEntered(activityType, map)

        // Filters are reapplied only on REFRESH_STACK; other entry types leave urlParams as they
        // are.
        if (activityType === ScreenEvent.REFRESH_STACK) {
            applyFilterData()
        }
    }

    private fun applyFilterData() {
        val filterData = FieldUtils.getValue(screen, "filter_data")

        // Only a JSONObject value is used; anything else gives null and the method returns.
        val filterJson = if (filterData is JSONObject) {
            // look up the registered JSONObject deserializer; fall back to the raw object
            val registry = JsonDeserializerRegistry
            // A missing deserializer throws inside runCatching, is logged, and the raw filterData
            // is used, as it is when fromJsonOrNull returns null.
            val deserializerResult = runCatching {
                @Suppress("UNCHECKED_CAST")
                registry.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializer::class.simpleName + "] found for class " +
                            JSONObject::class + ". It should be added manually to " +
                            JsonDeserializerRegistry::class.qualifiedName + ".jsonDeserializableMap"
                    )
            }
            deserializerResult.exceptionOrNull()?.let { TdLog.error(registry, it.message) }
            deserializerResult.getOrNull()?.fromJsonOrNull(filterData) ?: filterData
        } else {
            null
        }

        filterJson ?: return

        val keys = filterJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = filterJson.optString(key)

            // An empty string or JSON null removes the key, and any other value overwrites it. For
            // {"city":"","radius":"10"}, city is removed and radius becomes "10". Keys absent from
            // filter_data stay in urlParams.
            if (value.isEmpty() || filterJson.isNull(key)) {
                urlParams.remove(key)
                continue
            }

            if (urlParams[key] != value) {
                urlParams[key] = value
            }
        }
    }
}
