package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.SdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.ColorUtils;

/** Field states the server sends with an action event, and what the views tell a screen reader. */
@RunWith(RobolectricTestRunner.class)
public class FieldStateTest {

    @Test
    public void tapAppliesTheButtonsStatesToTheTaggedFields() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FieldDisplayTest.openDisplay(app, "openLayout", "display_layout");
            ImageView badge = (ImageView) app.field("badge");
            assertNull(badge.getColorFilter());
            Drawable before = badge.getDrawable();
            app.tap("usePromo");
            TextView promo = (TextView) app.field("promo");
            assertEquals("Offer used", promo.getText().toString());
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"), promo.getCurrentTextColor());
            assertFalse(promo.isEnabled());
            assertNotSame(before, badge.getDrawable());
            assertNotNull(badge.getColorFilter());
            AppDriver.waitUntil("the banner hidden", () -> app.field("banner").getVisibility() == View.GONE);
        }
    }

    @Test
    public void viewsTellAScreenReaderTheirLabelAndRole() throws Exception {
        // A fresh install: the app has not finished a first start (the store's preferences outlive a test).
        SdkCore.setBooleanPref("pref_app_init_status", false);
        try (AppDriver app = AppDriver.start()) {
            FieldDisplayTest.openDisplay(app, "openButtons", "display_buttons");
            AccessibilityNodeInfoCompat cta = AccessibilityNodeInfoCompat.wrap(app.field("cta").createAccessibilityNodeInfo());
            assertEquals("Call us", String.valueOf(cta.getContentDescription()));
            assertEquals("button", String.valueOf(cta.getRoleDescription()));
            assertTrue(cta.isClickable());
            assertEquals("_IconButton_iconButton", app.field("iconButton").getContentDescription().toString());
            assertEquals("_Button_plainButton", app.field("plainButton").getContentDescription().toString());
        }
    }
}
