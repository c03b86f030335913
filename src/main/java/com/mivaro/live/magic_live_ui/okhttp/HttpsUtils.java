package com.mivaro.live.magic_live_ui.okhttp;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS socket factory and trust manager that OkHttpManager hands to its clients.
 */
public class HttpsUtils {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * With no certificates the platform's default trust store is used. Otherwise only the given CA
     * certificates (X.509, PEM or DER) are trusted; no client key is sent (bksFile and password go
     * unread). The certificate streams are closed once read. Failures are thrown as IllegalStateException.
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        SSLParams sslParams = new SSLParams();
        try {
            KeyStore trustStore = null;
            if (certificates != null) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                int index = 0;
                for (InputStream certificate : certificates) {
                    try {
                        trustStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                    } finally {
                        certificate.close();
                    }
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    sslParams.trustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{sslParams.trustManager}, null);
            sslParams.sSLSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
        return sslParams;
    }
}
