package com.gardafen.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home → Forms and input: the rules a form checks before it is sent, and the stand-in's check of a field. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    @Test
    public void theStandInRejectsATakenUsername() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            app.type("email", "ann@example.com");
            app.type("username", "jsmith");
            AppDriver.waitUntil("the username check", () -> app.server.last("field_validation") != null);
            assertEquals("jsmith", new JSONObject(app.server.last("field_validation").text()).get("value"));
            AppDriver.waitUntil("the answer", () -> {
                app.tap("send");
                return FormSubmitTest.error(app, "username") != null;
            });

            assertEquals("Username field is invalid: That username is taken.", FormSubmitTest.error(app, "username"));
            assertNull(app.server.last("forms/submit"));
        }
    }

    @Test
    public void accountRulesNameEachFaultUntilTheFormIsRight() throws Exception {
        try (AppDriver app = FieldInputTest.openInput("signUp", "input_account")) {
            app.type("full_name", "Ann Lee");
            app.type("username", "ann");
            app.type("password", "ann-secret1");
            app.type("password_confirmation", "other");
            app.type("zip", "123");
            app.type("member_id", "ab12");
            app.tap("create");

            assertEquals("Password cannot contain the word your username", FormSubmitTest.error(app, "password"));
            assertEquals("Password Confirmation does not match Password.", FormSubmitTest.error(app, "password_confirmation"));
            assertEquals("Zip field is invalid: Please enter a valid zip code", FormSubmitTest.error(app, "zip"));
            assertEquals("Member ID is two letters and six digits", FormSubmitTest.error(app, "member_id"));
            assertNull(app.server.last("forms/submit"));

            app.type("password", "Secret-42");
            app.type("password_confirmation", "Secret-42");
            app.type("zip", "02134-1234");
            app.type("member_id", "AB123456");
            app.tap("create");
            app.waitForScreen("input_sent");
            assertNotNull(app.server.last("forms/submit"));
        }
    }
}
