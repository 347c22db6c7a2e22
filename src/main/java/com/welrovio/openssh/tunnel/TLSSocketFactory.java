/*
 * Wraps the socket factory of a fresh TLS context so that each socket it creates, including one
 * layered over an existing connection, has only the TLS 1.2 and 1.3 protocols enabled from those
 * the socket supports. Cipher suite queries pass straight to the wrapped factory.
 */
package com.welrovio.openssh.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults for both.
        context.init(null, null, new SecureRandom());

        this.delegate = context.getSocketFactory();
    }

    /**
     * Keeps the intersection of supported protocols with TLSv1.2 and TLSv1.3, so supported [TLSv1,
     * TLSv1.1, TLSv1.2] leaves only TLSv1.2 enabled; sockets that are not SSLSocket instances are
     * left untouched.
     */
    public static void enableTls12AndUp(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            protocols.retainAll(Arrays.asList("TLSv1.2", "TLSv1.3"));
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
    }

    @Override
    public final Socket createSocket() throws IOException {
        // Returns an unconnected socket, with protocols already restricted before any handshake.
        Socket socket = delegate.createSocket();
        enableTls12AndUp(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTls12AndUp(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        enableTls12AndUp(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTls12AndUp(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableTls12AndUp(socket);
        return socket;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected plain socket; autoClose decides whether closing the TLS layer
        // also closes the underlying socket.
        Socket layered = delegate.createSocket(socket, host, port, autoClose);
        enableTls12AndUp(layered);
        return layered;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
