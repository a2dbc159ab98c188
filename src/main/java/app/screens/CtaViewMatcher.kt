/*
 * Private extension that tests whether any value, null included, is a CtaView.
 */
package app.screens

import com.gardafen.members.sdk.views.CtaView

private fun (Any?).matcher(): Boolean = this is CtaView
