package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.gardafen.members.sdk.views.CharacterCountView;
import com.gardafen.members.sdk.views.TdFieldView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home → Forms and input → More field types: what each kind of text input does with what is typed. */
@RunWith(RobolectricTestRunner.class)
public class FieldInputTest {

    private static AppDriver openTypes() throws Exception {
        AppDriver app = AppDriver.start();
        app.open("fieldInput", "input_home");
        app.tap("moreTypes");
        app.waitForScreen("input_types");
        return app;
    }

    private static TdFieldView view(AppDriver app, String name) {
        return (TdFieldView) app.field(name);
    }

    @Test
    public void textInputsShapeWhatIsTyped() throws Exception {
        try (AppDriver app = openTypes()) {
            assertEquals("(         )           -            ", view(app, "phone").getEditText().getHint().toString());

            app.type("note", "Hello there, world");
            assertEquals("Hello ther", view(app, "note").getText());
            assertEquals("10/10", AppDriver.find(app.field("note"), CharacterCountView.class).getText().toString());

            app.type("card", "4111111111111111");
            assertEquals("4111 1111 1111 1111", view(app, "card").getText());

            app.type("city", "Denver");
            assertEquals("DEN", view(app, "city").getFieldValue());
        }
    }

    @Test
    public void thePasswordButtonShowsAndHidesThePassword() throws Exception {
        try (AppDriver app = openTypes()) {
            app.type("secret", "Secret-42");
            EditText input = view(app, "secret").getEditText();
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);

            view(app, "secret").getCloseButton().performClick();
            assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
            view(app, "secret").getCloseButton().performClick();
            assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }
}
