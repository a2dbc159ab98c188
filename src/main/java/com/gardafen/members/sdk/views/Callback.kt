/*
 * Declares a single no-argument action to run on demand.
 */
package com.gardafen.members.sdk.views

interface Callback {
    fun run()
}
