/*
 * Creates sockets through the platform default SocketFactory and sets keep-alive, a read timeout
 * and Nagle's algorithm on each one before returning it. Every createSocket overload delegates and
 * then calls configureSocket, so changes to the settings fields apply only to sockets created
 * afterwards.
 */
package app.socket;

import app.ui.TdLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * Custom socket factory that supports setting of TCP ''SO_KEEPALIVE'' option
 * and reduced socket timeouts.
 */
public class KeepAliveSocketFactory extends SocketFactory {

    /**
     * Read timeout passed to setSoTimeout; setTimeout overwrites it.
     */
    private int timeoutMillis = 90000; //default to 90 sec.

    private boolean keepAlive = true;

    private SocketFactory defaultFactory() {
        return SocketFactory.getDefault();
    }

    /**
     * Applies custom socket properties.
     */
    private void configureSocket(Socket socket) throws  IOException {
        TdLog.debug(this, "Setting socket keepAlive :" + keepAlive);
        // Applied to every socket, including the unconnected ones from createSocket(), before any
        // data is exchanged.
        socket.setKeepAlive(keepAlive);

        TdLog.debug(this, "Setting socket timeout :" + timeoutMillis);
        // A blocking read that waits longer than this throws SocketTimeoutException; a value of 0
        // means wait forever.
        socket.setSoTimeout(timeoutMillis);

        // enable Nagle's algorithm for the connection
        socket.setTcpNoDelay(false);
    }

    public void setKeepAlive(boolean enabled) {this.keepAlive = enabled;}

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket is configured here, before the caller connects it.
        Socket created = SocketFactory.getDefault().createSocket();
        configureSocket(created);
        return created;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket created = defaultFactory().createSocket(host, port);
        configureSocket(created);
        return created;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        Socket created = defaultFactory().createSocket(host, port, localAddress, localPort);
        configureSocket(created);
        return created;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket created = defaultFactory().createSocket(address, port);
        configureSocket(created);
        return created;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket created = defaultFactory().createSocket(address, port, localAddress, localPort);
        configureSocket(created);
        return created;
    }

    /**
     * Takes seconds and stores milliseconds, so 30 gives 30000; a negative value makes later
     * setSoTimeout calls throw IllegalArgumentException.
     */
    public void setTimeout(int sec) {
        this.timeoutMillis = sec * 1000;
    }
}
