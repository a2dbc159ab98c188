package com.gardafen.members;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.gardafen.members.sdk.views.TdFieldView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home → Forms and input: the form's values go to the stand-in, whose answer is the next screen. */
@RunWith(RobolectricTestRunner.class)
public class FormSubmitTest {

    @Test
    public void sendPostsTheValuesAndShowsTheNextScreen() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.open("fieldInput", "input_home");
            app.type("full_name", "Ann Lee");
            app.type("email", "ann@example.com");
            ((TdFieldView) app.field("plan")).getDropDown().setSelection(1);
            AppDriver.idle();
            app.tap("send");
            app.waitForScreen("input_sent");

            JSONObject sent = new JSONObject(app.server.last("forms/submit").text());
            assertEquals("Ann Lee", sent.get("full_name"));
            assertEquals("ann@example.com", sent.get("email"));
            assertEquals("gold", sent.get("plan"));
            assertEquals("Request 1 for Ann Lee, plan gold", ((TextView) app.field("received")).getText().toString());
        }
    }
}
