package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A container that picks a date and time from wheels: it takes the least delay before a time
 * can be picked, sets its fonts again after a size change, and sets its wheels from its text.
 */
interface FormFieldContract {
    fun setTimeInterval(interval: Float)

    fun refreshFonts()

    fun syncSelectionFromText()
}
