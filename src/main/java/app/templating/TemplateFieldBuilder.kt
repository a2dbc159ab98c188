package app.templating

import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONArray
import org.json.JSONObject

/** Feeds rows that a screen carries elsewhere into its templated list. */
object TemplateFieldBuilder {

    /**
     * Makes items the rows of the screen's "templated_list" under dataKey, so the fields built
     * from the template (and its model's data) include them. A screen without a templated list
     * as JSON is left as it is.
     */
    @JvmStatic
    fun build(screen: Screen, items: JSONArray, dataKey: String) {
        val template = FieldUtils.getValue(screen, "templated_list") as? JSONObject ?: return
        val data = template.optJSONObject("data") ?: JSONObject().also { template.put("data", it) }
        data.put(dataKey, items)
    }
}
