package com.telvenia.radioxdevel.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A socket factory for TLS 1.2 streams. install() makes it, with the hostname verifier given to
 * it, the default for HTTPS connections, so streams served only over TLS 1.2 open on devices that
 * do not enable it by default. Certificates are checked against the system's trusted ones.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLContext tlsContext;

    public TlsSocketFactory(KeyStore keyStore) throws GeneralSecurityException {
        super(keyStore);
        tlsContext = SSLContext.getInstance("TLSv1.2");
        tlsContext.init(null, null, null);
    }

    public void install() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }
}
