/*
 * Mirrors this layout's drawing into a TextureOverlay. Once the overlay reports that its texture
 * is ready, the next draw pass paints the layout a second time into the overlay's canvas, scaled
 * to its size on a white background, and submits it.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class ContentRelativeLayout extends RelativeLayout {
   private Activity activity;
   public boolean needsRedraw;
   private TextureOverlay overlay;

   public ContentRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Without this, a ViewGroup may skip draw() and the copy would never be made.
      this.setWillNotDraw(false);
   }

   public void attachOverlay(TextureOverlay overlay, Activity activity) {
      this.overlay = overlay;
      this.activity = activity;
      overlay.setOnTextureViewReadyListener(new TextureOverlay.TextureReadyListener() {
         @Override
         public void onTextureViewReady() {
            // getHandler is null while the view is detached, so a ready signal at that time
            // triggers no copy.
            if (ContentRelativeLayout.this.getHandler() != null) {
               ContentRelativeLayout.this.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     ContentRelativeLayout.this.needsRedraw = true;
                     ContentRelativeLayout.this.invalidate();
                  }
               });
            }
         }
      });
   }

   @Override
   public void draw(Canvas canvas) {
      super.draw(canvas);
      if (this.activity != null && this.needsRedraw) {
         TextureOverlay currentOverlay = this.overlay;
         if (currentOverlay != null && !currentOverlay.isFinished()) {
            Canvas overlayCanvas;
            if ((overlayCanvas = this.overlay.lockCanvas()) != null) {
               float scale;
               // The scale matches the two heights and divides by the overlay's scale-down; for
               // example 960 / 1920 / 2 = 0.25, which submits 270 x 480 for a 1080 x 1920 view.
               if ((scale = (float)overlayCanvas.getHeight() / (float)canvas.getHeight() / this.overlay.getScaleDown()) != 1.0F) {
                  overlayCanvas.scale(scale, scale);
               }

               overlayCanvas.drawColor(-1);
               super.draw(overlayCanvas);
               this.overlay.submitCanvas((int)Math.ceil(canvas.getWidth() * scale), (int)Math.ceil(canvas.getHeight() * scale));
            }

            this.needsRedraw = false;
         }
      }

   }
}
