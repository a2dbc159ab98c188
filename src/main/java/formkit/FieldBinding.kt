package formkit

import com.gardafen.members.sdk.data.FormField

/**
 * A field view's binding to its field model. The checkbox group makes one for its field as it
 * starts; it holds the field and nothing else reads it.
 */
class FieldBinding(val field: FormField)
