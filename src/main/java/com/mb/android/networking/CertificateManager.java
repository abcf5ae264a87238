/*
 * Builds one TLS socket factory, trust manager and hostname verifier that ask the platform's
 * defaults first and fall back to the user-accepted certificate list only when the platform says
 * no. The constructor loads the system trust manager, wraps it, and installs the wrapper into a
 * single SSLContext whose factory the getters hand out. isAccepted and accept share the
 * comma-separated list in AppSettings and compare the exact Base64 DER text of the server's leaf
 * certificate. setDefaultTrustedCertificateAuthorities pushes the same rules onto
 * HttpsURLConnection for the whole process.
 */
package com.mb.android.networking;

import android.content.Context;
import android.util.Base64;

import com.mb.android.sync.AppSettings;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, plus the server certificates the user has accepted. Accepted
 * certificates are kept in AppSettings as Base64 DER, separated by commas, and are read on every
 * check, so one accepted after the client was built counts at once.
 */
public class CertificateManager {

    private final Context context;
    private final X509TrustManager systemTrustManager;
    private final X509TrustManager trustManager;
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier systemHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public CertificateManager(Context context) throws Exception {
        // The application context is kept so that a manager built from an Activity doesn't hold
        // that Activity; the trust manager and verifier read AppSettings through it.
        this.context = context.getApplicationContext();

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default CA store, and the first
        // manager it returns is taken as the X509 one.
        factory.init((KeyStore) null);
        systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                systemTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    systemTrustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // Only the leaf, chain[0], is compared with the accepted list; a null or empty
                    // chain never falls back, and the system's own exception is rethrown so the
                    // caller sees the original reason.
                    if (chain == null || chain.length == 0 || !isAccepted(CertificateManager.this.context, chain[0])) {
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Only the system's issuers are advertised; user-accepted leaves are not issuers
                // and are not listed.
                return systemTrustManager.getAcceptedIssuers();
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed, so no client certificate is offered; server trust goes only
        // through the wrapper above.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        sslSocketFactory = sslContext.getSocketFactory();
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    /**
     * A host name that doesn't match passes when the server shows an accepted certificate.
     */
    public HostnameVerifier getHostnameVerifier() {
        // A new verifier is built on each call; it runs the system check first and, on a mismatch,
        // accepts the host only if the first peer certificate is in the accepted list.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (systemHostnameVerifier.verify(hostname, session)) {
                    return true;
                }
                try {
                    return session.getPeerCertificates().length > 0
                            && session.getPeerCertificates()[0] instanceof X509Certificate
                            && isAccepted(CertificateManager.this.context, (X509Certificate) session.getPeerCertificates()[0]);
                } catch (SSLPeerUnverifiedException e) {
                    // An unverified peer has no certificates to compare, so the host is rejected.
                    return false;
                }
            }
        };
    }

    /**
     * Makes the same trust the default for connections made outside OkHttp.
     */
    public void setDefaultTrustedCertificateAuthorities() {
        // This changes process-wide defaults, so every HttpsURLConnection opened after the call
        // uses the wrapper and the fallback verifier.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }

    public static boolean isAccepted(Context context, X509Certificate certificate) {
        String encoded = encode(certificate);
        // The stored list is split on commas and matched exactly; for example stored "AAA,BBB"
        // matches a certificate encoding to "BBB" but not one encoding to "BB". A certificate that
        // can't be encoded gives false.
        return encoded != null && Arrays.asList(new AppSettings(context).getAcceptedCertificates(context).split(",")).contains(encoded);
    }

    public static void accept(Context context, X509Certificate certificate) {
        String encoded = encode(certificate);
        AppSettings settings = new AppSettings(context);
        String accepted = settings.getAcceptedCertificates(context);
        // An encoding already in the list is skipped, so accepting twice leaves one entry; the
        // first entry is written without a leading comma, so accepting A then B stores "A" and
        // then "A,B".
        if (encoded != null && !Arrays.asList(accepted.split(",")).contains(encoded)) {
            settings.setAcceptedCertificates(accepted.isEmpty() ? encoded : accepted + "," + encoded);
        }
    }

    private static String encode(X509Certificate certificate) {
        try {
            // NO_WRAP keeps the text on one line, and the Base64 alphabet has no comma, so each
            // certificate stays one item when the list is split.
            return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            return null;
        }
    }
}
