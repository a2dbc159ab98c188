/*
 * Returns the first of a screen's dialogs with that exact name, else null.
 */
package com.gardafen.members.sdk.data

fun Screen.dialogByName(name: String): Dialog2? = dialogs.find { it.name == name }
