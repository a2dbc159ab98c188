package app.ui

/**
 * What a host app's SdkHelper read out of an activity result Intent (SdkHelper.parseIntent); the
 * base helper reads nothing and gives null.
 */
open class IntentResult
