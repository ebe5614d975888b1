/*
 * A local HTTP proxy on loopback that carries each CONNECT from the app's own clients through the
 * user's proxy, an HTTP proxy (CONNECT with Basic login) or a SOCKS5 proxy (with user/password
 * login), so that HttpURLConnection and the WebView, which speak only plain HTTP proxy, can use
 * either kind with a login. Upstream opens the socket to the user's proxy; without one a plain
 * socket is used. close stops the listener and every open tunnel.
 */
package com.calsaren.finance;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each accepted client and its upstream socket live in the shared open set, and every blocking
 * loop runs on the pool. A tunnel ends when its sockets are closed, either by its pipes or by
 * close().
 */
final class ProxyTunnel implements AutoCloseable {
    /** Opens a connected socket to the user's proxy. */
    interface Upstream { Socket connect(String host, int port) throws IOException; }

    /**
     * host and port are the user's proxy, never the CONNECT target. user and password are read
     * with isEmpty and getBytes, so they must be non-null. An empty user means no login.
     */
    private final String host, user, password;
    private final int port;
    private final boolean socks;
    private final Upstream upstream;
    private final ServerSocket server;
    /**
     * Holds every accepted client and connected upstream socket, so close() can break reads that
     * block on them. It is a concurrent set because the accept, serve, pipe and close paths add
     * and remove from different threads.
     */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    /**
     * The cached pool starts a thread for each blocking task: the accept loop, one serve per
     * client and one extra pipe per tunnel. Daemon threads do not keep the process alive.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "proxy-tunnel");
        thread.setDaemon(true);
        return thread;
    });

    ProxyTunnel(String host, int port, boolean socks, String user, String password, Upstream upstream) throws IOException {
        this.host = host; this.port = port; this.socks = socks; this.user = user; this.password = password;
        // The default upstream is a plain socket with a 20-second connect timeout. If the connect
        // fails, the socket is closed before the error is rethrown.
        this.upstream = upstream != null ? upstream : (h, p) -> {
            Socket socket = new Socket();
            try { socket.connect(new InetSocketAddress(h, p), 20_000); return socket; }
            catch (IOException e) { socket.close(); throw e; }
        };
        // Port 0 lets the system pick a free port. The backlog is 50, and the socket is bound to
        // loopback only, so only this device can connect.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop starts inside the constructor, so localPort is usable as soon as the
        // object exists.
        threads.execute(this::accept);
    }

    int localPort() { return server.getLocalPort(); }

    private void accept() {
        // close() closes the server socket, which makes accept throw. isClosed is then true and
        // the loop ends.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // The client is registered before it is handed off, so close() can reach it even
                // before serve runs.
                open.add(client);
                threads.execute(() -> serve(client));
            } catch (IOException ignored) {
                // The listener was closed.
            }
        }
    }

    private void serve(Socket client) {
        Socket remote = null;
        try {
            InputStream in = client.getInputStream();
            // Only the request line is used. For example, "CONNECT example.com:443 HTTP/1.1" gives
            // {"CONNECT", "example.com:443", "HTTP/1.1"}, and any headers are ignored.
            String[] request = head(in).split("\r\n")[0].split(" ");
            OutputStream out = client.getOutputStream();
            // lastIndexOf finds the port colon even in an IPv6 authority. For "[::1]:443" the
            // colon is at index 5, the target becomes "::1" once the brackets are removed, and the
            // port is 443.
            int colon = request.length < 2 ? -1 : request[1].lastIndexOf(':');
            // Any method other than CONNECT, or an authority without a colon, gets a 405 and a
            // closed socket. Plain HTTP requests are never forwarded.
            if (!"CONNECT".equals(request[0]) || colon < 0) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                close(client);
                return;
            }
            String target = request[1].substring(0, colon).replace("[", "").replace("]", "");
            // A non-numeric port throws NumberFormatException, which the catch below turns into a
            // 502.
            int targetPort = Integer.parseInt(request[1].substring(colon + 1));
            remote = upstream.connect(host, port);
            open.add(remote);
            // The SOCKS handshake gets the bare host and port. The HTTP proxy gets the authority
            // exactly as the client wrote it, brackets included.
            if (socks) socks(remote, target, targetPort); else connect(remote, request[1]);
            // The 200 is sent only after the upstream handshake has succeeded, so the client
            // starts talking only over a working tunnel.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Socket far = remote;
            // One direction runs on a pool thread and the other on this serve thread, so serve
            // returns only once the client-to-proxy direction ends.
            threads.execute(() -> pipe(far, client));
            pipe(client, far);
        } catch (Exception error) {
            // A failure in parsing, connecting or the handshake answers 502 and closes both
            // sockets.
            try {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
                // The client is gone.
            }
            close(client);
            if (remote != null) close(remote);
        }
    }

    /** Reads up to the blank line that ends an HTTP head; 8 KiB at most. */
    private static String head(InputStream in) throws IOException {
        // Reading one byte at a time consumes nothing past the blank line. Anything after it is
        // already tunnel data that pipe must forward.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (bytes.size() < 8192) {
            int next = in.read();
            if (next < 0) throw new IOException("Proxy stream ended");
            bytes.write(next);
            // ISO-8859-1 maps each byte to exactly one char, so the end check works on any bytes.
            // A head with no blank line within 8192 bytes fails.
            String text = bytes.toString(StandardCharsets.ISO_8859_1.name());
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IOException("Proxy head too long");
    }

    private void connect(Socket remote, String authority) throws IOException {
        // With an empty user, no Proxy-Authorization header is sent. Otherwise the header carries
        // Basic with the Base64 of the UTF-8 "user:password". NO_WRAP keeps it on one header line.
        String login = user.isEmpty() ? "" : "Proxy-Authorization: Basic " + Base64.encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n";
        OutputStream out = remote.getOutputStream();
        out.write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n" + login + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Only the status line is checked. Because head stops at the blank line, the stream is
        // left at the first tunnelled byte.
        String status = head(remote.getInputStream()).split("\r\n")[0];
        // HTTP/1.0 or 1.1 with 200 is accepted. Any other status, such as 407, throws, and the
        // client then gets a 502.
        if (!status.matches("HTTP/1\\.[01] 200.*")) throw new IOException("Proxy refused: " + status);
    }

    private void socks(Socket remote, String target, int targetPort) throws IOException {
        OutputStream out = remote.getOutputStream();
        DataInputStream in = new DataInputStream(remote.getInputStream());
        // The greeting is version 5, a method count, then the methods. {5,1,0} offers only
        // no-auth, and {5,2,0,2} offers no-auth and username/password.
        out.write(user.isEmpty() ? new byte[]{5, 1, 0} : new byte[]{5, 2, 0, 2});
        out.flush();
        if (in.readByte() != 5) throw new IOException("Not a SOCKS5 proxy");
        int method = in.readUnsignedByte();
        // Method 2 starts the username/password exchange: version 1, then the name and the
        // password, each with a one-byte length in front.
        if (method == 2) {
            byte[] name = user.getBytes(StandardCharsets.UTF_8), secret = password.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            login.write(1); login.write(name.length); login.write(name, 0, name.length);
            login.write(secret.length); login.write(secret, 0, secret.length);
            out.write(login.toByteArray());
            out.flush();
            // In the reply, the first byte is the exchange version and is ignored. A second byte
            // of 0 means the login was accepted.
            in.readByte();
            if (in.readByte() != 0) throw new IOException("SOCKS login refused");
        } else if (method != 0) throw new IOException("SOCKS method refused");
        byte[] name = target.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The request is version 5, command 1 (CONNECT), reserved 0, address type 3 (domain name)
        // and the name length. The target is always sent as a name, even an IP literal.
        request.write(new byte[]{5, 1, 0, 3, (byte) name.length}, 0, 5);
        request.write(name, 0, name.length);
        // The port goes big-endian in two bytes, so 443 becomes 0x01, 0xBB.
        request.write(targetPort >> 8); request.write(targetPort & 0xff);
        out.write(request.toByteArray());
        out.flush();
        // The reply is version, status (0 for success), reserved, address type, bound address and
        // port. All of it must be read so it is not piped to the client.
        in.readByte();
        if (in.readByte() != 0) throw new IOException("SOCKS connect refused");
        in.readByte();
        int type = in.readUnsignedByte();
        // The bound address and port are skipped. Type 1 reads 4+2 bytes and type 4 reads 16+2.
        // Any other type reads a length byte first, so a 9-byte name reads 11 bytes.
        in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
    }

    private void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            // Each chunk is flushed at once, so small interactive records are not held back.
            for (int size; (size = in.read(buffer)) != -1; ) { out.write(buffer, 0, size); out.flush(); }
            // The half-close passes end-of-stream on while the other direction may still carry
            // data. If the other pipe ended first, it has already shut from's output, which the
            // check below uses.
            to.shutdownOutput();
            // The second direction to end releases both sockets.
            if (from.isOutputShutdown()) { close(from); close(to); }
        } catch (IOException ignored) {
            // Closing both sockets on an error makes the other pipe's blocked read throw, so it
            // closes them too. Closing twice is harmless because close(Socket) ignores errors.
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        // Removing the socket first keeps the open set limited to sockets that may still be in
        // use.
        open.remove(socket);
        try { socket.close(); } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Override public void close() {
        // The listener is closed first, so the accept loop stops adding sockets while the set
        // below is walked.
        try { server.close(); } catch (IOException ignored) {
            // Already closed.
        }
        // The concurrent key set may be changed during this loop, even by close(Socket) itself.
        for (Socket socket : open) close(socket);
        // Interrupts do not unblock socket reads, which is why every socket is closed before the
        // pool is shut down.
        threads.shutdownNow();
    }
}
