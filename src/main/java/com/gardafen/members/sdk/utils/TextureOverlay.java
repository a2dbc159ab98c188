/*
 * Describes the drawing surface that ContentRelativeLayout copies into: lock a canvas, draw on it,
 * then submit the scaled size.
 */
package com.gardafen.members.sdk.utils;

import android.graphics.Canvas;

public interface TextureOverlay {
   float getScaleDown();

   boolean isFinished();

   Canvas lockCanvas();

   void setOnTextureViewReadyListener(TextureReadyListener listener);

   void submitCanvas(int width, int height);

   public interface TextureReadyListener {
      void onTextureViewReady();
   }
}
