/*
 * Gets a push token for a sender id from the Firebase instance id, created once, using the "FCM"
 * scope.
 */
package token;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

class FirebaseTokenProvider implements TokenProvider {

    private FirebaseInstanceId instanceId;

    FirebaseTokenProvider() {
        instanceId = FirebaseInstanceId.getInstance();
    }

    @Override
    public String getToken(String senderId) throws IOException {
        return instanceId.getToken(senderId, "FCM");
    }
}
