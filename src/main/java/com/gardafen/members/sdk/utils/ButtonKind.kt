package com.gardafen.members.sdk.utils

/** The look a button gets: primary (filled), secondary (white with a border) or other. */
enum class ButtonKind {
    PRIMARY,
    SECONDARY,
    OTHER
}
