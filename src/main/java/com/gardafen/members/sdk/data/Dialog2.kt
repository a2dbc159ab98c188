/*
 * ActiveAndroid record for the "dialogs" table, holding a dialog's name, screen, layout, timing,
 * transition and raw data bytes. fields and data are in-memory values, not columns. dbFields reads
 * the FormField rows linked through their "dialog" column.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import org.json.JSONException
import org.json.JSONObject

// Android Active Record DB table
@Table(name = "dialogs")
class Dialog2 : Model() {

    @Column(name = "name")
    var name: String = ""

    @Column(name = "screen")
    var screen: Screen? = null

    @Column(name = "layout")
    var layout: FieldLayout2? = null

    @Column(name = "duration")
    var duration: Long = 200L

    @Column(name = "transition")
    var transition: String = "none"

    /**
     * Not a column, so it is filled in memory and is what deepCopy copies.
     */
    var fields = mutableListOf<FormField>()

    @Column(name = "data")
    var dbData: ByteArray = ByteArray(0)

    var data: JSONObject? = null

    fun dbFields(): List<FormField> {
        return getMany<FormField>(FormField::class.java, "dialog")
    }

    fun deepCopy(screen: Screen?): Dialog2 {
        val copy = Dialog2()
        val tempData = data

        try {
            // Re-parsing the string gives the copy its own JSON object. If parsing throws,
            // copy.data stays null.
            copy.data = if (tempData != null) JSONObject(tempData.toString()) else null
        } catch (e: JSONException) {
        }

        copy.name = name
        copy.transition = transition
        copy.duration = duration
        copy.screen = screen

        // Each copied field points back to the new dialog, not the original.
        for (field in fields) {
            val formFieldCopy = field.deepCopy(copy.fields, null, null, null, null)
            formFieldCopy.dialog = copy
            copy.fields.add(formFieldCopy)
        }

        val layout = this.layout
        if (layout != null) {
            // The layout copy gets the new dialog as its owner.
            copy.layout = layout.deepCopy(null, copy)
        }

        return copy
    }

}
