/*
 * Gets a push token for a sender id from the Play services instance id, using the "GCM" scope and
 * no extra options.
 */
package token;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

class GcmTokenProvider implements TokenProvider {

    private InstanceID gcmInstance;

    GcmTokenProvider(Context context) {
        gcmInstance = InstanceID.getInstance(context);
    }

    @Override
    public String getToken(String senderId) throws IOException {
        return gcmInstance.getToken(senderId, "GCM", null);
    }
}
