// Stand-in for SafetyNet's attestation in Google Play services, which can't be had here (its service is
// Google's): attest answers a JWS signed with the stand-in's own key, whose statement is built from the
// request's nonce, the calling app's package, its certificate and APK digests (from the device's package
// manager and the installed APK file) and the device's integrity: a build signed with test keys
// (Build.TAGS, which a test sets with ShadowBuild.setTags) fails both verdicts. The certificate is made
// for attest.android.com on first use and added to the trust store of this run (javax.net.ssl.trustStore),
// as a device trusts Google's; the app's own check verifies it. Registered in robolectric.properties.
package playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {

    private static final String HOST = "attest.android.com";
    private static KeyPair keys;
    private static X509Certificate certificate;

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        // The API key is ignored and the task comes back already complete; a failure while
        // building the response fails the task with that exception itself, where the service's
        // failures arrive as an ApiException.
        try {
            return Tasks.forResult(response(nonce));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static SafetyNetApi.AttestationResponse response(byte[] nonce) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        JSONArray certificateDigests = new JSONArray();
        for (Signature signature : info.signatures) {
            certificateDigests.put(sha256(new ByteArrayInputStream(signature.toByteArray())));
        }
        boolean certified = Build.TAGS == null || !Build.TAGS.contains("test-keys");
        JSONObject statement = new JSONObject()
                .put("nonce", Base64.getEncoder().encodeToString(nonce))
                .put("timestampMs", ShadowSystem.currentTimeMillis())
                .put("apkPackageName", info.packageName)
                .put("apkDigestSha256", sha256(new FileInputStream(info.applicationInfo.sourceDir)))
                .put("apkCertificateDigestSha256", certificateDigests)
                .put("ctsProfileMatch", certified)
                .put("basicIntegrity", certified)
                .put("evaluationType", "BASIC");
        String jws = sign(statement.toString());
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        response.setResult(new SafetyNetApi.zza() {
            @Override
            public String getJwsResult() {
                return jws;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return response;
    }

    private static String sha256(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
        }
    }

    /** The statement as a compact JWS (RS256), its certificate in the header's x5c. */
    private static synchronized String sign(String statement) throws Exception {
        if (certificate == null) {
            makeCertificate();
        }
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The header's x5c holds just this self-signed certificate, where the service's responses
        // carry the signing certificate with its issuing chain; a check that walks the chain to a
        // known root passes only because trust() puts this certificate into the run's trust store.
        JSONObject header = new JSONObject().put("alg", "RS256")
                .put("x5c", new JSONArray().put(Base64.getEncoder().encodeToString(certificate.getEncoded())));
        String signed = url.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(statement.getBytes(StandardCharsets.UTF_8));
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + url.encodeToString(signer.sign());
    }

    /** A key and a self-signed certificate for HOST, valid from a day ago for a year, trusted in this run. */
    private static void makeCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + HOST);
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(now + 365 * 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        tbs.setSignature(sha256WithRsa);
        tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new DEROctetString(new GeneralNames(new GeneralName(GeneralName.dNSName, HOST))))));
        TBSCertificate unsigned = tbs.generateTBSCertificate();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(unsigned.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[] {unsigned, sha256WithRsa, new DERBitString(signer.sign())}).getEncoded();
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        trust(certificate);
    }

    /** The run's trust store (the one set, else the JDK's) with the certificate added, set as the trust store. */
    private static void trust(X509Certificate certificate) throws Exception {
        String current = System.getProperty("javax.net.ssl.trustStore",
                Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(current)) {
            store.load(in, password);
        }
        store.setCertificateEntry(HOST + "-" + certificate.getSerialNumber(), certificate);
        File file = Files.createTempFile("trust", ".p12").toFile();
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", store.getType());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
    }
}
