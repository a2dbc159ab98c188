// Stand-in for the Firebase instance ID's token service, which can't be had here (tokens come from Google's
// servers): getToken answers a token for this install and the app's sender, made from the install's
// instance ID, which is kept in the app's data (new with each install, the same after it). Registered in
// robolectric.properties.
package playservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    @RealObject
    private FirebaseInstanceId real;

    /** The token for the app's own sender (its project number). */
    @Implementation
    protected String getToken() {
        return token(Metadata.getDefaultSenderId(app()), "*");
    }

    private FirebaseApp app() {
        return ReflectionHelpers.callInstanceMethod(real, "getApp");
    }

    private synchronized String token(String senderId, String scope) {
        SharedPreferences store = app().getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = store.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("instance_id", id).commit();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((id + "|" + senderId + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
