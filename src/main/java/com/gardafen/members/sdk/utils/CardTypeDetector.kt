/*
 * Maps a card number's leading digits to one of five brand values. It tests prefixes from shortest
 * to longest and returns at the first match. The object also holds drawable references for callers
 * to pick from.
 */
package com.gardafen.members.sdk.utils

import app.resources.Drawables

object CardTypeDetector {
    val codeFirst = Drawables.cardFourth
    val codeSecond = Drawables.cardThird
    val codeThird = Drawables.cardFirst
    val codeFourth = Drawables.cardSecond

    // The brand icons CreditCardFieldContainer shows: plain placeholder art of their own (the codes above stay as they are)
    val visaIcon = Drawables.cardVisa
    val mastercardIcon = Drawables.cardMastercard
    val amexIcon = Drawables.cardAmex
    val discoverIcon = Drawables.cardDiscover

    @JvmStatic
    fun detectCardType(cardNumber: String): CardType {
        // Input shorter than two characters gives UNKNOWN even when it starts with 4, so a lone
        // "4" is not yet reported as VISA.
        if (cardNumber.length < 2) {
            return CardType.UNKNOWN
        }
        // toIntOrNull returns null when the prefix is not a number, and null fails every == and
        // range check below, so such input falls through to UNKNOWN.
        val prefix1 = cardNumber.substring(0, 1).toIntOrNull()
        if (prefix1 == 4) {
            return CardType.VISA
        }
        val prefix2 = cardNumber.substring(0, 2).toIntOrNull()
        // Example: "5312..." gives a two-digit prefix of 53, which lies in 51..55, so the result
        // is MASTERCARD.
        if (prefix2 in 51..55) {
            return CardType.MASTERCARD
        }
        if (prefix2 == 34 || prefix2 == 37) {
            return CardType.AMEX
        }
        if (prefix2 == 65) {
            return CardType.DISCOVER
        }
        if (cardNumber.length >= 3) {
            val prefix3 = cardNumber.substring(0, 3).toIntOrNull()
            // Example: "6459..." misses the two-digit check for 65, but its three-digit prefix 645
            // lies in 644..649, so the result is DISCOVER.
            if (prefix3 in 644..649) {
                return CardType.DISCOVER
            }
        }
        if (cardNumber.length >= 4) {
            val prefix4 = cardNumber.substring(0, 4).toIntOrNull()
            if (prefix4 == 6011) {
                return CardType.DISCOVER
            }
        }
        if (cardNumber.length >= 6) {
            val prefix6 = cardNumber.substring(0, 6).toIntOrNull()
            // This range is only tested once six characters are present, so "622126" matches while
            // "6221" still ends as UNKNOWN.
            if (prefix6 in 622126..622925) {
                return CardType.DISCOVER
            }
        }
        return CardType.UNKNOWN
    }

    enum class CardType {
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER,
        UNKNOWN
    }

}
