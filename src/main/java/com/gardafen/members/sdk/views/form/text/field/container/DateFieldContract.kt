package com.gardafen.members.sdk.views.form.text.field.container

import java.util.Date

/**
 * Containers whose value is a date chosen by a picker outside the container.
 */
interface DateFieldContract {
    var selectedDate: Date?
}
