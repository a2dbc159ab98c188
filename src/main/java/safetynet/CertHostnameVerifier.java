package safetynet;

import java.security.cert.X509Certificate;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Checks that a certificate was issued for a host name (its subject alternative names, with
 * wildcards), as for a TLS connection to that host.
 */
final class CertHostnameVerifier {

    boolean verifyHostname(String host, X509Certificate certificate) {
        return OkHostnameVerifier.INSTANCE.verify(host, certificate);
    }
}
