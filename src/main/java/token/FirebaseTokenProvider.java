package token;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Fetches a push token for a sender through the Firebase instance ID.
 */
class FirebaseTokenProvider implements TokenProvider {

    private FirebaseInstanceId instanceId;

    FirebaseTokenProvider() {
        instanceId = FirebaseInstanceId.getInstance();
    }

    @Override
    public String getToken(String senderId) {
        return instanceId.getToken(senderId, "FCM");
    }
}
