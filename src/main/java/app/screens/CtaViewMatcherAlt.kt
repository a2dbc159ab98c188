/*
 * Private extension returning true only when the receiver, possibly null, is a CtaView.
 */
package app.screens

import com.gardafen.members.sdk.views.CtaView

private fun (Any?).matcher(): Boolean = this is CtaView
