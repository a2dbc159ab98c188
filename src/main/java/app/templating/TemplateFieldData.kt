package app.templating

import org.json.JSONObject

/** Per-row data of a templated field. */
object TemplateFieldData {

    /**
     * Points a field's data at one row of its list: the "$" tags of its action-event states
     * (and of their nested states) are expanded for the row at index of size rows, as the
     * fields built for that row have them.
     */
    @JvmStatic
    fun setTemplateMetadata(data: JSONObject, index: Int, size: Int) {
        data.applyActionEventStates(index, size)
        data.replaceTags("actionEventStatesTags", index, size)
    }
}
