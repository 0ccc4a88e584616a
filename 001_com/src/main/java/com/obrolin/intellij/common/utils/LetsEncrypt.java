package com.obrolin.intellij.common.utils;

import com.obrolin.okhttp3.OkHttpClient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The servers' certificates are issued by Let's Encrypt, whose roots the Java runtime's own trust
 * store holds.
 */
public class LetsEncrypt {

    /**
     * Makes the client trust the roots of the runtime's trust store.
     */
    public static void trust(OkHttpClient.Builder builder) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        builder.sslSocketFactory(context.getSocketFactory(), trustManager);
    }
}
