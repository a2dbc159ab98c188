/*
 * Checks two things on the field-display screens, each test driving its own AppDriver inside
 * try-with-resources so it is closed at the end. The first checks that tapping a button applies
 * its field states to other fields: text, colour, enabled state, image, tint and visibility. The
 * second checks what each view reports to accessibility services before and after a value changes.
 * The second test clears the first-start preference before starting the app, because preferences
 * persist from one test to the next.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.SdkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ColorUtils;

/** Field states the server sends with an action event, and what the views tell a screen reader. */
@RunWith(RobolectricTestRunner.class)
public class FieldStateTest {

    @Test
    public void tapAppliesTheButtonsStatesToTheTaggedFields() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // Reuses FieldDisplayTest's helper to open the display_layout screen through its
            // openLayout button; it must run before any app.field lookup.
            FieldDisplayTest.openDisplay(app, "openLayout", "display_layout");
            ImageView badge = (ImageView) app.field("badge");
            // The badge starts untinted and its drawable is kept, so the checks after the tap can
            // tell that the image was replaced by a different object and a colour filter was
            // added.
            assertNull(badge.getColorFilter());
            Drawable before = badge.getDrawable();
            app.tap("usePromo");
            TextView promo = (TextView) app.field("promo");
            assertEquals("Offer used", promo.getText().toString());
            // The expected colour is resolved from the named colour against the activity, so the
            // check follows whatever "primary" maps to rather than a fixed number.
            assertEquals(ColorUtils.resolveNamedColor(app.activity, "primary"), promo.getCurrentTextColor());
            assertFalse(promo.isEnabled());
            assertNotSame(before, badge.getDrawable());
            assertNotNull(badge.getColorFilter());
            // The banner is polled rather than asserted at once, so its hiding may land after tap
            // returns; top() is read again on each poll.
            AppDriver.waitUntil("the banner hidden", () -> app.top().fieldViews.get("banner").getVisibility() == View.GONE);
        }
    }

    @Test
    public void viewsTellAScreenReaderTheirLabelAndRole() throws Exception {
        // A fresh install: the app has not finished a first start (the store's preferences outlive a test).
        SdkCore.setBooleanPref("pref_app_init_status", false);
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldDisplay", "display_home");
            // The yes/no cell reads as a button: its shown title and subtitle, then the option selected ("N": No).
            AccessibilityNodeInfoCompat cell = node(app.field("cell"));
            // The description joins the title, the subtitle and the selected option's label with
            // newlines, and the Button class name makes the cell read as a button.
            assertEquals("ALLERGIES\nNone known\nNo", String.valueOf(cell.getContentDescription()));
            assertEquals(Button.class.getName(), String.valueOf(cell.getClassName()));
            assertEquals("Double tap to activate.", String.valueOf(cell.getHintText()));
            app.tap("cell");
            // The options dialog is the latest one shown; child 1 of its RadioGroup is the option
            // labelled Yes, as the next assertion shows.
            AppDriver.tap(((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options)).getChildAt(1));
            // A new node is built here because each node is a snapshot of the view when it was
            // created.
            assertEquals("ALLERGIES\nNone known\nYes", String.valueOf(node(app.field("cell")).getContentDescription()));

            app.tap("openButtons");
            app.waitForScreen("display_buttons");
            AccessibilityNodeInfoCompat cta = node(app.field("cta"));
            assertEquals("Call us", String.valueOf(cta.getContentDescription()));
            // The cta is checked for role and clickability only; the two buttons below are also
            // checked for the hint.
            assertEquals("button", String.valueOf(cta.getRoleDescription()));
            assertTrue(cta.isClickable());
            // Each pair is {field name, expected description}; both buttons must carry the same
            // role, hint and clickability.
            for (String[] expected : new String[][]{{"plainButton", "Continue"}, {"footerButton", "Help"}}) {
                AccessibilityNodeInfoCompat button = node(app.field(expected[0]));
                assertEquals(expected[1], String.valueOf(button.getContentDescription()));
                assertEquals("button", String.valueOf(button.getRoleDescription()));
                assertEquals("Double tap to activate.", String.valueOf(button.getHintText()));
                assertTrue(button.isClickable());
            }
        }
    }

    /** What a screen reader is told about the view. */
    private static AccessibilityNodeInfoCompat node(View view) {
        // createAccessibilityNodeInfo builds a fresh node from the view's current state, so
        // callers must call node again after a change, as the test does after picking Yes.
        return AccessibilityNodeInfoCompat.wrap(view.createAccessibilityNodeInfo());
    }
}
