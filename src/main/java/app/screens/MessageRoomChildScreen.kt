package app.screens

import app.navigation.FormController

/** A screen opened from a message room; going back from it makes the room fetch its messages again. */
open class MessageRoomChildScreen : FormController()
