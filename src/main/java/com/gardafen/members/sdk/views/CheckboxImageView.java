/*
 * Builds the spoken description for a check image, adding its selected state only when a screen
 * reader is on and SdkCore.isFirstLaunch is false. Inside a MultiResponseFieldView the state
 * phrase is appended to the existing description; elsewhere it replaces that description.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.SdkCore;

public final class CheckboxImageView extends ImageView {
    public CheckboxImageView(Context context) {
        super(context);
    }

    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        CharSequence description = super.getContentDescription();

        // A null or empty description is returned as the superclass gives it, so an unlabeled icon
        // gets no state phrase.
        if (description == null || description.toString().isEmpty()) {
            return super.getContentDescription();
        }

        String text = description.toString();

        if (!SdkCore.isFirstLaunch && SdkCore.isScreenReaderEnabled()) {
            if (getParent() instanceof MultiResponseFieldView) {
                if (isSelected()) {
                    text += " checkbox, selected. Double tap to activate.";
                } else {
                    text += " checkbox, not selected. Double tap to activate.";
                }
            } else {
                if (isSelected()) {
                    text = "checkbox, selected. Double tap to activate.";
                } else {
                    text = "checkbox, not selected. Double tap to activate.";
                }
            }
        }

        return text;
    }
}
