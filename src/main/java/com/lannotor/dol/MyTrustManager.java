/*
 * Wraps the platform's default X509 trust manager and passes every client check, server check and
 * accepted-issuers query to it unchanged, so its answers are exactly the platform's. The delegate
 * is looked up once per instance, when the field is initialised, from a TrustManagerFactory for
 * the default algorithm.
 */
package com.lannotor.dol;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MyTrustManager implements X509TrustManager {
    // the platform's default trust manager, which makes every decision
    private final X509TrustManager tm = defaultTrustManager();

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default certificate store.
            tmf.init((KeyStore) null);
            // The factory may return managers of several kinds, and the first X509 one is taken.
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception, so constructing this class fails
            // instead of leaving the field without a delegate.
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returned no X509 manager at all.
        throw new IllegalStateException("No default X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        tm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        tm.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return tm.getAcceptedIssuers();
    }
}
