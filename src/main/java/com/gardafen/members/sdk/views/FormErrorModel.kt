package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.formatTitle

/**
 * When the formatted title is null or empty, the field name is used instead.
 */
internal data class FormErrorModel(val field: FormField,
                          val title: String = field.title.formatTitle()
                                  ?.takeIf { it.isNotEmpty() } ?: field.name)
