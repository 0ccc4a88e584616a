// Stand-in for IntelliJ IDEA: the certificate manager; it trusts the JDK authorities, or, when the standin.trusted.certificates setting names a PEM file, the certificates in it (as the IDE trusts certificates the user accepted).
package com.intellij.util.net.ssl;

import com.intellij.openapi.util.ThrowableComputable;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateManager {
    private static final CertificateManager INSTANCE = new CertificateManager();

    public static CertificateManager getInstance() {
        return INSTANCE;
    }

    /** Reads the setting at each check, so a certificate made after start is trusted too. */
    public X509TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                current().checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // An untrusted chain just throws here; IntelliJ's manager can ask the user to
                // accept it.
                current().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                try {
                    return current().getAcceptedIssuers();
                } catch (CertificateException e) {
                    return new X509Certificate[0];
                }
            }
        };
    }

    public <T, E extends Throwable> T runWithUntrustedCertificateStrategy(ThrowableComputable<T, E> computable, UntrustedCertificateStrategy strategy) throws E {
        // The strategy is ignored here; IntelliJ applies it to certificate checks made while the
        // computation runs.
        return computable.compute();
    }

    private static X509TrustManager current() throws CertificateException {
        try {
            KeyStore store = null;
            String file = System.getProperty("standin.trusted.certificates");
            if (file != null) {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                try (InputStream in = Files.newInputStream(Paths.get(file))) {
                    int i = 0;
                    for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) store.setCertificateEntry("accepted" + i++, c);
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
            throw new CertificateException("no X.509 trust manager");
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }
}
