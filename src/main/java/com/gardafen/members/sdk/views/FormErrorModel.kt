/*
 * Pairs a form field with its error title, using the field name when the normalized title is null
 * or empty.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.utils.FieldUtils

data class FormErrorModel(val field: FormField,
                          val title: String = FieldUtils.normalizeTitle(field.title)
                                  ?.takeIf { it.isNotEmpty() } ?: field.name)
