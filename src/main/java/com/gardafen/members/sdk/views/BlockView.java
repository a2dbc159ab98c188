package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.resources.Dimens;

/**
 * A vertical block of views laid out as one item of a form. The item after it keeps the usual
 * field gap (see ViewUtils.getBottomMarginAt).
 */
public class BlockView extends LinearLayout {

    public BlockView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(Dimens.fieldBottomMargin);
    }
}
