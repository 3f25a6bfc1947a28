/*
 * Adapts the Apache SSLSocketFactory so its sockets come from a "TLS" SSLContext, whose trust
 * managers are built from the supplied key store. Layered sockets are checked with the inherited
 * hostname verifier before they are returned.
 */
package com.misavo.ssp.internal.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * This context must be initialized by the constructor before any createSocket call, or
     * getSocketFactory fails.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Validate server certificates against the given trust store (system default when null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // No client key managers are given and the default randomness source is used, so only
        // server trust is configured.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The Apache verifier throws an IOException on a host mismatch, so the socket is never
        // handed back in that case.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
