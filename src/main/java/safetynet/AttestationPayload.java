package safetynet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed statement of a SafetyNet attestation (the JWS payload): the request's nonce, when
 * and for which app it was made, the app's digests and the device's integrity verdicts.
 */
final class AttestationPayload {

    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    private String[] apkCertificateDigests;
    private String apkDigest;
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;

    /** The payload in json, or null when json is not a JSON object. */
    static AttestationPayload parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            AttestationPayload payload = new AttestationPayload();
            payload.nonce = object.optString("nonce", null);
            payload.timestampMs = object.optLong("timestampMs");
            payload.apkPackageName = object.optString("apkPackageName", null);
            payload.apkDigest = object.optString("apkDigestSha256", null);
            JSONArray digests = object.optJSONArray("apkCertificateDigestSha256");
            payload.apkCertificateDigests = new String[digests == null ? 0 : digests.length()];
            for (int i = 0; i < payload.apkCertificateDigests.length; i++) {
                payload.apkCertificateDigests[i] = digests.optString(i);
            }
            payload.ctsProfileMatch = object.optBoolean("ctsProfileMatch");
            payload.basicIntegrity = object.optBoolean("basicIntegrity");
            return payload;
        } catch (JSONException e) {
            return null;
        }
    }

    String getNonce() {
        return nonce;
    }

    long getTimestampMs() {
        return timestampMs;
    }

    String getApkPackageName() {
        return apkPackageName;
    }

    String[] getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    String getApkDigest() {
        return apkDigest;
    }

    /** Both verdicts hold: the device matches a certified profile and is not tampered with. */
    boolean passesIntegrity() {
        return ctsProfileMatch && basicIntegrity;
    }
}
