package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The SDK's text view. The (Context, AttributeSet) constructor lets layouts inflate it; code
 * passes null attributes. Subclasses such as TdAvatarInitials add their own styling.
 */
open class TDTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
