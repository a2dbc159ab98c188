/*
 * A frame layout that ignores setLayerType calls, keeping the layer type it was constructed with.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.widget.FrameLayout;

public final class LayerlessFrameLayout extends FrameLayout
{

    public LayerlessFrameLayout(Context context)
    {
        super(context);
    }

    @Override
    public void setLayerType(int layerType, Paint paint)
    {
    }
}
