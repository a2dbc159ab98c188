package app.screens

import com.gardafen.members.sdk.utils.ActionJsonUtils
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.rows.MessageInboxRow
import org.json.JSONObject
import palettes.getPaletteFor
import rowdata.MessageInboxTableRowData
import rowdata.TdMessage

/**
 * The member's messages (the inbox): a row for each thread in the screen's "cells" (title, date,
 * text, provider_name, avatar_url, viewed, threads, action), with the provider's avatar or
 * initials and a dot while unread; a tap runs the thread's action (opens its room). Without threads
 * it shows the empty-list row. A message room refreshes it when a follow-up closes.
 */
open class MessagesScreen : ListScreen() {

    override fun buildListItems() {
        listItems.clear()
        val cells = itemsJson
        for (i in 0 until (cells?.length() ?: 0)) {
            val cell = cells!!.optJSONObject(i) ?: continue
            val message = TdMessage().apply {
                providerName = cell.optString("provider_name")
                avatarUrl = cell.optString("avatar_url")
                viewed = cell.optBoolean("viewed")
                numThreads = cell.optInt("threads", 1)
            }
            listItems.add(inboxItem(cell.optString("title"), cell.optString("date"), cell, message).apply {
                subLabelLower = cell.optString("text")
                messageSenderLabel = message.providerName
            })
        }
        if (listItems.isEmpty()) {
            listItems.add(inboxItem("YOU HAVE NO MESSAGES", "", null, TdMessage()))
        }
    }

    private fun inboxItem(title: String, date: String, cell: JSONObject?, message: TdMessage) =
        MessageInboxTableRowData(title, date, cell, this).apply {
            tdMessageV2 = message
            tdMessage = message
            viewed = message.viewed
            colorManager = MessageInboxRow.AvatarColors(getPaletteFor(""), "red", "primary", "white")
        }

    /** Runs the screen's fetch_action to get the messages again; without one the screen is rebuilt. */
    fun refresh() {
        val value = FieldUtils.getValue(screen, "fetch_action")
        if (value is JSONObject) {
            onAction(ActionJsonUtils.parseAction(value), null)
        } else {
            reload()
        }
    }
}
