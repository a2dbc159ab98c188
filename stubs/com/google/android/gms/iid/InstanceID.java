// Stand-in for Google's GCM InstanceID (play-services-iid, not served by Maven Central): the GCM service is shut
// down, so a token request fails with IOException, as its caller (token.GcmTokenProvider) expects of a failed request.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
