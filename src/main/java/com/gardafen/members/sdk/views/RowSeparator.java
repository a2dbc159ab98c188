package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

import app.resources.ColorRes;

/** The thin line between two rows of a list screen. */
public class RowSeparator extends View {
    public RowSeparator(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(ColorRes.divider, null));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
