/*
 * Robolectric tests that open display screens through AppDriver and FieldDisplayTest.openDisplay,
 * then check where fields land. They cover constraint parameters inside a container, shared rows
 * for partial-width fields, capped text size, the order of fields in the content layout, and
 * carousel page counts. Each test starts its own AppDriver in try-with-resources, so it is closed
 * even when an assertion fails. The child helper reaches container children through the screen's
 * field model, not through app.field.
 */
package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.Carousel;
import com.gardafen.members.sdk.views.PageDotsView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.navigation.FormController;
import app.resources.Ids;
import app.typography.ExpandableRow;
import app.typography.FieldContainerLayout;

/** Where the display screens place their fields: containers, partial rows, sections, type, carousels. */
@RunWith(RobolectricTestRunner.class)
public class FieldLayoutTest {

    /**
     * Looks the name up among the containerFields of the container's first field layout and
     * returns its view; this assumes fieldLayouts is non-empty and the name is present.
     */
    private static View child(FormController screen, String container, String name) {
        List<FormField> fields = screen.screen.fieldForFieldName(container).fieldLayouts.get(0).containerFields;
        return FormField.getFieldByName(fields, name).view;
    }

    @Test
    public void containerPlacesItsChildrenByTheirConstraints() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController layout = FieldDisplayTest.openDisplay(app, "openLayout", "display_layout");
            FieldContainerLayout card = (FieldContainerLayout) app.field("card");
            View title = child(layout, "card", "cardTitle");
            View icon = child(layout, "card", "cardIcon");
            View body = child(layout, "card", "cardBody");
            View note = child(layout, "card", "cardNote");
            assertSame(card, title.getParent());
            ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) icon.getLayoutParams();
            assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, iconParams.rightToRight);
            float density = app.activity.getResources().getDisplayMetrics().density;
            // The icon's 24 dp width is turned into pixels and rounded, so a density of 2 expects
            // 48 px and 1.5 expects 36 px.
            assertEquals(Math.round(24 * density), iconParams.width);
            ConstraintLayout.LayoutParams bodyParams = (ConstraintLayout.LayoutParams) body.getLayoutParams();
            assertEquals(title.getId(), bodyParams.topToBottom);
            assertEquals(0.5f, bodyParams.matchConstraintPercentWidth, 0.001f);
            // The note must start no higher than the lower bottom edge of the body and the icon,
            // whichever of the two reaches further down.
            assertTrue(note.getTop() >= Math.max(body.getBottom(), icon.getBottom()));
            // The child count is taken before any click, so whatever the click adds afterwards
            // sits at index views or beyond.
            int views = card.getChildCount();
            for (int i = 0; i < views; i++) {
                // Only children tagged true under overlayTag are checked for visibility and
                // clicked; untagged children and those with any other tag value are skipped.
                if (Boolean.TRUE.equals(card.getChildAt(i).getTag(Ids.overlayTag))) {
                    assertTrue(AppDriver.seen(card.getChildAt(i)));
                    card.getChildAt(i).performClick(); // no idle after it, as AppDriver.tap has: the shade below shows only until the stand-in answers
                }
            }
            // its url action runs under the progress shade and spinner, which go once the answer's screen is in
            AppDriver.frame(card);
            // The shade is read as the first child past the ones counted before the click.
            View shade = card.getChildAt(views);
            assertEquals(0xDFFFFFFF, ((ColorDrawable) shade.getBackground()).getColor());
            assertEquals(View.VISIBLE, shade.getVisibility());
            assertEquals(View.VISIBLE, AppDriver.find(card, ProgressSpinner.class).getVisibility());
            // The screen wait comes first because the shade is expected to stay visible until that
            // screen is in; only then is its removal polled for.
            app.waitForScreen("display_picture");
            AppDriver.waitUntil("the shade to go", () -> shade.getVisibility() == View.GONE);
        }
    }

    @Test
    public void partialWidthFieldsShareARow() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FieldDisplayTest.openDisplay(app, "openLayout", "display_layout");
            View halfA = app.field("halfA");
            assertTrue(halfA.getParent() instanceof ExpandableRow);
            assertSame(halfA.getParent(), app.field("halfB").getParent());
            // The third-width field must not share the half-width row, since the halves already
            // fill it; the third then pairs with twoThirds.
            assertNotEquals(halfA.getParent(), app.field("third").getParent());
            assertSame(app.field("third").getParent(), app.field("twoThirds").getParent());
        }
    }

    @Test
    public void layoutTypographyStylesTheTextWithTheFontScaleCapped() throws Exception {
        // The font scale is set before the app starts so that the activity is created under it.
        RuntimeEnvironment.setFontScale(1.5f);
        try (AppDriver app = AppDriver.start()) {
            FieldDisplayTest.openDisplay(app, "openLayout", "display_layout");
            TextView styled = (TextView) app.field("styled");
            // Masking drops the vertical gravity bits, so only the horizontal part is compared.
            assertEquals(Gravity.RIGHT, styled.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            assertEquals(0.1f, styled.getLetterSpacing(), 0.001f);
            // 20 at a font scale of 1.5 would be 30; fontSizeMax 24 caps it at 24.
            assertEquals(24 * app.activity.getResources().getDisplayMetrics().density, styled.getTextSize(), 0.5f);
        }
    }

    @Test
    public void screenLayoutOrdersTheFieldsAndCarouselsPage() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            FormController carousels = FieldDisplayTest.openDisplay(app, "openCarousels", "display_carousels");
            // Index 0 and 1 in contentLayout pin pageNote before steps, whatever order the fields
            // arrive in.
            assertEquals(0, carousels.contentLayout.indexOfChild(app.field("pageNote")));
            assertEquals(1, carousels.contentLayout.indexOfChild(app.field("steps")));

            Carousel steps = AppDriver.find(app.field("steps"), Carousel.class);
            assertEquals(2, steps.getAdapter().getCount());
            assertTrue(FieldDisplayTest.texts(app.field("steps")).contains("Sign in|Use your member ID"));
            assertTrue(AppDriver.find(app.field("steps"), PageDotsView.class) != null);

            Carousel pages = AppDriver.find(app.field("pages"), Carousel.class);
            assertEquals(2, pages.getAdapter().getCount());
            // Passing false jumps to the second page without a smooth scroll, and the idle lets
            // the page change reach pageNote before its text is read.
            pages.setCurrentItem(1, false);
            AppDriver.idle();
            assertEquals("On the second page", ((TextView) app.field("pageNote")).getText().toString());

            app.tap("morePages");
            // The carousel is looked up again after the tap, as its adapter count is expected to
            // change from 2 to 3.
            Carousel replaced = AppDriver.find(app.field("pages"), Carousel.class);
            assertEquals(3, replaced.getAdapter().getCount());
        }
    }
}
