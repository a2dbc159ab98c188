/*
 * Verifies device integrity through the SafetyNet attestation API. start stores the API key, and
 * startAttestation then either sends a request right away or waits on a connectivity receiver
 * until the network is up. sendAttestationRequest stores a fresh nonce, the app's signing
 * certificate digests, the APK file digest and the request time in fields. The success listener
 * later checks the response against those fields: the JWS signature and certificate, then the
 * payload, then the integrity verdict. When Play services is unavailable, the response is null or
 * the request fails, the class only posts notifications and does not flag the device.
 */
package safetynet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import app.ui.TdLog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import app.resources.BoolResources;

import com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse;
import com.google.android.gms.safetynet.SafetyNetClient;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Runs a SafetyNet attestation for the host activity. If the signed result or its payload fails a
 * check, or the integrity verdict fails, it sets SdkCore.isRooted and shows the
 * RootedDeviceWarning screen. Diagnostics are sent as notifications.
 */
public final class RootCheck {
    /**
     * Shared by all instances; validateJws uses it to check that the signing certificate was
     * issued for attest.android.com.
     */
    private static final CertHostnameVerifier hostnameVerifier = new CertHostnameVerifier();
    private MainActivity activity;
    private final Random random;
    /**
     * Stored by sendAttestationRequest and compared by validatePayload against the payload's
     * digest array, element by element and in order.
     */
    private List<String> apkCertificateDigests;
    private String apkDigest;
    /**
     * Kept after the request so the asynchronous success path can compare it with the nonce echoed
     * in the payload.
     */
    private byte[] nonce;
    /**
     * Stays null unless startAttestation had to wait for connectivity; stop checks it before
     * unregistering.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Taken just before attest is called, so validatePayload's duration counts from request
     * submission to the payload timestamp.
     */
    private long requestTimeMillis;
    /**
     * Set by whichever validation step fails first and appended to the device info in the
     * rooted-device notification.
     */
    private String errorMessage;
    private String apiKey;
    /**
     * Upper bound in milliseconds on the payload timestamp minus requestTimeMillis; 120000 is two
     * minutes.
     */
    private static int timeoutMillis = 120000;

    public RootCheck(MainActivity activity) {
        // SecureRandom supplies the random part of each nonce, so nonces can't be predicted.
        this.random = new SecureRandom();
        this.activity = activity;
    }

    /**
     * Returns one Base64 SHA-256 string per signing certificate, in the order PackageManager
     * reports them. An unknown package yields an empty list. Flag 2 is Base64.NO_WRAP, matching
     * the one-line strings in the payload.
     */
    private static List<String> getSignatureDigests(Context context, String packageName) {
        List<String> signatureDigests = new ArrayList();
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return signatureDigests;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                // A fresh digest per signature keeps each hash independent of earlier
                // certificates.
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(signature.toByteArray());
                signatureDigests.add(Base64.encodeToString(sha256.digest(), 2));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return signatureDigests;
    }

    private static String getApkDigest(Context context) {
        byte[] apkHash = computeApkHash(context);
        return Base64.encodeToString(apkHash, Base64.NO_WRAP);
    }

    /**
     * getPackageCodePath is the installed APK file, so this hashes the whole package as shipped.
     * Any failure while opening or reading gives null instead of throwing.
     */
    private static byte[] computeApkHash(Context context) {
        String apkPath = context.getPackageCodePath();

        try {
            FileInputStream fileStream = new FileInputStream(apkPath);
            return computeDigest(fileStream, "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + ", " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + Build.ID;
    }

    /**
     * Streams the input through a DigestInputStream in 2048-byte chunks, so large APKs are hashed
     * without loading them into memory. The finally block closes the caller's stream even when
     * reading throws.
     */
    private static byte[] computeDigest(InputStream stream, String algorithm) throws Throwable {
        MessageDigest md = MessageDigest.getInstance(algorithm);

        try {
            DigestInputStream dis = new DigestInputStream(stream, md);
            byte[] buffer = new byte[2048];

            // reading the whole stream feeds the digest
            while(dis.read(buffer) != -1) {
                ;
            }

            dis.close();
        } finally {
            stream.close();
        }

        // Only valid after the loop above has drained the stream, since every read byte is what
        // updates md.
        return md.digest();
    }

    /**
     * Used only to enrich diagnostic notifications. When the manager or the Play services package
     * is missing, it returns a readable message in place of a version.
     */
    private String getPlayServicesVersion() {
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return "no package manager";
        } else {
            try {
                com.google.android.gms.common.GoogleApiAvailability.getInstance();
                PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
                return pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "play services package not found";
            }
        }
    }

    /**
     * The nonce is 24 random bytes followed by the timestamp string's bytes. A 13-digit
     * millisecond value plus a 36-character UUID gives 49 bytes, so the nonce is 73 bytes long.
     */
    private byte[] buildNonce(String timestamp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = new byte[24];
        this.random.nextBytes(bytes);

        try {
            stream.write(bytes);
            stream.write(timestamp.getBytes());
        } catch (IOException e) {
            return null;
        }

        return stream.toByteArray();
    }

    /**
     * Sends nothing unless the rootCheckEnabled resource is true, this is not the first launch and
     * start has supplied a non-null API key. Any of these failing returns silently.
     */
    private void startAttestation() {
        if (activity.getResources().getBoolean(BoolResources.rootCheckEnabled)) {
            if (!SdkCore.isFirstLaunch && apiKey != null) {
                // Play services must report SUCCESS. Otherwise a not-available notification is
                // posted and no attestation runs.
                int status = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                boolean isSafetyNetApiAvailable = status == com.google.android.gms.common.ConnectionResult.SUCCESS;
                if (!isSafetyNetApiAvailable) {
                    TdLog.error(this, "Error: SafetyNet Attestation API is not available");
                    SdkCore.sdkHelper.postNotification("notifications/root_check_not_available/" + getPlayServicesVersion() + "/" + getDeviceInfo());
                    SdkCore.dispatchPendingEvents();
                } else {
                    boolean isConnected = FieldUtils.isNetworkAvailable(activity);
                    TdLog.infoChunked(this, "initializing, isNetworkAvailable " + isConnected);
                    if (isConnected) {
                        sendAttestationRequest();
                    } else {
                        // This receiver stays registered until the first connectivity event that
                        // finds the network up, which removes it and sends a single request, or
                        // until stop() removes it.
                        connectivityReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                boolean isConnected = FieldUtils.isNetworkAvailable(context);
                                TdLog.infoChunked(this, "connectivity change event, isNetworkAvailable " + isConnected);
                                if (isConnected) {
                                    unregisterConnectivityReceiver();
                                    sendAttestationRequest();
                                }

                            }
                        };
                        // Registered on the activity, so it must be unregistered on the same
                        // activity. stop and the listeners do this through
                        // unregisterConnectivityReceiver.
                        activity.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                    }
                }
            }
        }
    }

    /**
     * Sets SdkCore.isRooted before anything else, so the flag holds even when no warning screen
     * exists or its data asks not to show it.
     */
    private void reportRootedDevice() {
        SdkCore.isRooted = true;
        String deviceInfo = getDeviceInfo();
        if (errorMessage != null) {
            deviceInfo = deviceInfo + ", " + errorMessage;
        }

        SdkCore.sdkHelper.postNotification("notifications/rooted_device/" + deviceInfo);
        SdkCore.dispatchPendingEvents();
        Screen screen = SdkCore.analytics.getScreenByName("RootedDeviceWarning");
        if (screen == null) {
            // With no RootedDeviceWarning screen, the device is still flagged and reported, but
            // the user sees nothing.
            SdkCore.sdkHelper.postNotification("notifications/root_check_no_warning_screen/RootedDeviceWarning screen not found");
            SdkCore.dispatchPendingEvents();
        } else {
            String title = "";
            String message = "";
            if (screen.data.containsKey("screen_data")) {
                Object screenDataObj = screen.data.get("screen_data");
                if (screenDataObj instanceof JSONObject) {
                    JSONObject screenDataJ = (JSONObject)screenDataObj;
                    title = screenDataJ.optString("alert_title");
                    message = screenDataJ.optString("alert_message");
                    // Returning here skips the alert only. The rooted flag and notification above
                    // have already taken effect.
                    if (screenDataJ.optBoolean("do_not_show")) {
                        return;
                    }
                }
            }

            // Only fields named continueButton and exitButton get listeners. Other fields keep
            // whatever listener they already had.
            for (FormField field : screen.fields) {
                if (field.name.equals("continueButton")) {
                    field.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onClick(FormField field) {
                            SdkCore.sdkHelper.trackEvent("Continue Button Pressed", "rooted_device_notification", "");
                            SdkCore.dispatchPendingEvents();
                            // The pending flag is cleared before proceed(true), so the activity
                            // doesn't treat the warning as still outstanding.
                            activity.rootWarningPending = false;
                            activity.proceed(true);
                        }
                    };
                } else if (field.name.equals("exitButton")) {
                    field.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onClick(FormField field) {
                            SdkCore.sdkHelper.trackEvent("Exit Button Pressed", "rooted_device_notification", "");
                            SdkCore.dispatchPendingEvents();
                            // Exit tracks the event and flushes it before finishing, so the event
                            // is queued for sending before the activity goes away.
                            activity.finish();
                        }
                    };
                }
            }

            activity.showAlert(null, title, screen.title, message, null, screen.fields, false, null, true);
        }
    }

    private AttestationPayload parseJws(String jwsResult) {
        if (jwsResult == null) {
            return null;
        } else {
            // Only a string of three dot-separated parts is read. The middle part is
            // Base64url-decoded (URL_SAFE, as a JWS encodes its parts) and parsed as the payload. Any other shape
            // returns null, which validatePayload rejects.
            String[] jwsParts = jwsResult.split("\\.");
            if (jwsParts.length == 3) {
                String payloadStr = jwsParts[1];
                byte[] payloadData = Base64.decode(payloadStr, Base64.URL_SAFE);
                String decodedPayload = new String(payloadData);
                return AttestationPayload.parse(decodedPayload);
            } else {
                return null;
            }
        }
    }

    /**
     * The nonce, digests and request time are all set before attest, because the success listener
     * reads these fields to validate the response. A later call replaces them.
     */
    private void sendAttestationRequest() {
        TdLog.infoChunked(this, "sending SafetyNet attestation request...");
        // Millisecond time and a random UUID are joined with no separator, so each request's nonce
        // differs even when the random bytes repeat.
        String timestamp = System.currentTimeMillis() + UUID.randomUUID().toString();
        this.nonce = buildNonce(timestamp);
        apkCertificateDigests = getSignatureDigests(activity, activity.getPackageName());
        apkDigest = getApkDigest(activity);
        SafetyNetClient client = com.google.android.gms.safetynet.SafetyNet.getClient(activity);
        requestTimeMillis = System.currentTimeMillis();
        com.google.android.gms.tasks.Task<AttestationResponse> attestationRequest = client.attest(nonce, apiKey);
        // Exactly one of these listeners handles the outcome of this task.
        attestationRequest.addOnSuccessListener(successListener);
        attestationRequest.addOnFailureListener(failureListener);
    }

    /**
     * unregisterReceiver throws when the receiver isn't registered. The listeners call this
     * whether or not a receiver was ever registered, so the exception is swallowed.
     */
    private void unregisterConnectivityReceiver() {
        try {
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }

    }

    /**
     * Checks, in order, that the string parses as a JWS, that its signature verifies against the
     * embedded certificate, that the certificate is within its validity period, and that it
     * belongs to attest.android.com. The first failure records errorMessage and returns false.
     */
    private boolean validateJws(String jwsString) {
        com.google.api.client.json.webtoken.JsonWebSignature jws;
        try {
            jws = com.google.api.client.json.webtoken.JsonWebSignature.parser(com.google.api.client.json.gson.GsonFactory.getDefaultInstance()).parse(jwsString);
        } catch (IOException e) {
            errorMessage = "Failure: " + jwsString + " is not valid JWS format.";
            return false;
        }

        X509Certificate x5c;
        try {
            // Returns the certificate that verified the signature, or null when verification fails
            // without an exception.
            x5c = jws.verifySignature();
            if (x5c == null) {
                errorMessage = "Failure: Signature verification failed.";
                return false;
            }
        } catch (GeneralSecurityException e) {
            errorMessage = "Failure: Error during cryptographic verification of the JWS signature.";
            return false;
        }

        try {
            x5c.checkValidity();
        } catch (CertificateExpiredException e) {
            errorMessage = "CertificateExpiredException: " + e.getMessage();
            return false;
        } catch (CertificateNotYetValidException e) {
            errorMessage = "CertificateNotYetValidException: " + e.getMessage();
            return false;
        }

        if (!hostnameVerifier.verifyHostname("attest.android.com", x5c)) {
            errorMessage = "Hostname validation failed";
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null payload fails without setting errorMessage. Otherwise the nonce, package name,
     * elapsed time, certificate digests and APK digest are checked in that order, and the first
     * mismatch stops the check.
     */
    private boolean validatePayload(AttestationPayload payload) {
        if (payload == null) {
            return false;
        } else {
            // Flag 2 gives single-line Base64, and trimming guards against stray whitespace before
            // the comparison with the payload's string.
            String nonceStr = Base64.encodeToString(nonce, 2);
            if (!nonceStr.trim().equals(payload.getNonce())) {
                errorMessage = "nonce did not match";
                return false;
            } else if (!activity.getPackageName().equalsIgnoreCase(payload.getApkPackageName())) {
                errorMessage = "package name in response: " + payload.getApkPackageName() + " does not match application package name";
                return false;
            } else {
                // Only an upper bound is enforced. A request at T with a payload timestamp of T +
                // 150000 gives 150000 > 120000 and fails, while a timestamp before T gives a
                // negative duration and passes.
                long duration = payload.getTimestampMs() - requestTimeMillis;
                if (duration > timeoutMillis) {
                    errorMessage = "duration response " + duration + " exceeds permitted duration of " + timeoutMillis;
                    return false;
                } else if (!Arrays.equals(apkCertificateDigests.toArray(), payload.getApkCertificateDigests())) {
                    errorMessage = "invalid apkCertificateDigest";
                    return false;
                } else if (!apkDigest.equals(payload.getApkDigest())) {
                    errorMessage = "invalid ApkDigest";
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * The JWS signature is verified before the payload is parsed, so payload fields are only
     * trusted from a verified token. A null response or a null JWS only posts a diagnostic
     * notification.
     */
    private void handleResponse(AttestationResponse response) {
        if (response == null) {
            TdLog.error(this, "Error: SafetyNet response null");
            SdkCore.sdkHelper.postNotification("notifications/root_check_response_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkCore.dispatchPendingEvents();
        } else {
            String jwsResult = response.getJwsResult();
            if (jwsResult == null) {
                TdLog.error(this, "Error: SafetyNet getJwsResult() null");
                SdkCore.sdkHelper.postNotification("notifications/root_check_jws_result_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
                SdkCore.dispatchPendingEvents();
            } else {
                boolean validationPassed = validateJws(jwsResult);
                if (!validationPassed) {
                    TdLog.error(this, "Error: response validation failed");
                    reportRootedDevice();
                } else {
                    AttestationPayload payload = parseJws(jwsResult);
                    boolean isValid = validatePayload(payload);
                    if (!isValid) {
                        TdLog.error(this, "Error: payload validation failed");
                        reportRootedDevice();
                    } else if (!payload.passesIntegrity()) {
                        reportRootedDevice();
                    }
                }
            }
        }
    }

    /**
     * Only removes a receiver that is waiting for connectivity. An attestation already sent still
     * delivers its result to the listeners.
     */
    public void stop() {
        if (connectivityReceiver != null) {
            unregisterConnectivityReceiver();
        }
    }

    /**
     * The key must be set before startAttestation, which sends nothing while apiKey is null.
     */
    public void start(String apiKey) {
        this.apiKey = apiKey;
        startAttestation();
    }

    private OnSuccessListener<AttestationResponse> successListener = new OnSuccessListener<AttestationResponse>() {
        @Override
        public void onSuccess(AttestationResponse response) {
            TdLog.infoChunked(this, "onSuccess");
            // A response may arrive after a receiver was registered by a later start call, so it
            // is removed here before handling.
            unregisterConnectivityReceiver();
            handleResponse(response);
        }
    };
    private OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception exception) {
            TdLog.error(this, "onFailure");
            String msg;
            // ApiException carries a status code, which is turned into its readable name plus the
            // status message. Other exceptions contribute only their message.
            if (exception instanceof com.google.android.gms.common.api.ApiException) {
                com.google.android.gms.common.api.ApiException apiException = (com.google.android.gms.common.api.ApiException)exception;
                msg = com.google.android.gms.common.api.CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
                TdLog.error(this, "Root check ApiException: " + msg);
            } else {
                msg = exception.getMessage();
                TdLog.error(this, "Root check Exception: " + msg);
            }

            // A failed request is reported as a diagnostic only and never marks the device as
            // rooted.
            SdkCore.sdkHelper.postNotification("notifications/root_check_failure/" + getPlayServicesVersion() + "/" + getDeviceInfo() + "/" + msg);
            SdkCore.dispatchPendingEvents();
            unregisterConnectivityReceiver();
        }
    };
}
