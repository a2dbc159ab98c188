package com.gardafen.members.sdk.utils

/** The kind of event the SDK reports to its host (SdkHelper's log and task-result hooks). */
enum class EventType {
    NETWORK,
    UI
}
