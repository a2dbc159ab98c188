package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The background picture behind a screen's page. ScreenNavigator tints it while two screens with
 * different pictures cross-fade.
 */
public class ScreenBackgroundImageView extends FrameLayout {

    public ScreenBackgroundImageView(Context context) {
        super(context);
    }

    public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the drawable with the given name; an empty or unknown name shows none. */
    public void setImage(String name) {
        int id = name == null || name.isEmpty() ? 0
                : getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (id != 0) {
            setBackgroundResource(id);
        } else {
            setBackground(null);
        }
    }

    /** Paints the colour over the picture; 0 removes the tint. */
    public void setColorFilter(int color) {
        Drawable background = getBackground();
        if (background == null) {
            return;
        }

        if (color == 0) {
            background.clearColorFilter();
        } else {
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
