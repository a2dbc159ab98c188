package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * One layout of a container field (a page of a carousel, a row of a container): its id and the
 * fields placed in it.
 */
@Table(name = "field_layouts")
class FieldLayout : Model() {

    @Column(name = "field")
    @JvmField
    var field: FormField? = null

    @Column(name = "layoutId")
    @JvmField
    var layoutId: String? = null

    /** Not a column; each container field refers to this layout. */
    @JvmField
    var containerFields: MutableList<FormField> = ArrayList()

    fun dbContainerFields(): MutableList<FormField> = getMany(FormField::class.java, "fieldLayout")

    /** A copy belonging to the given field, with copies of the container fields. */
    fun deepCopy(field: FormField?): FieldLayout {
        val copy = FieldLayout()
        copy.field = field
        copy.layoutId = layoutId
        for (containerField in containerFields) {
            val fieldCopy = containerField.deepCopy(copy.containerFields, null, null, null, null)
            fieldCopy.fieldLayout = copy
            copy.containerFields.add(fieldCopy)
        }
        return copy
    }
}
