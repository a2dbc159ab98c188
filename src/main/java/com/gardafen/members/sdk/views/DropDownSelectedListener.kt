package com.gardafen.members.sdk.views

/** Told the position of the option picked in a dropdown field. */
fun interface DropDownSelectedListener {
    fun onDropDownSelected(pos: Int)
}
