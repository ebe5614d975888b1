/*
 * Runs ApiClient and ProxyTunnel against a FinanceSite that is started, with routeJvm called on
 * it, before each test and closed after it. The tests check four things. The client refuses
 * addresses off the app's host. It surfaces the site's status codes and messages as ApiError. A
 * tunnel in HTTP or SOCKS mode carries a login only with the right proxy credentials. Each
 * upstream socket the tunnel opens is closed once its client connection ends.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.FinanceSite;

/** ApiClient's errors and ProxyTunnel's upstreams, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * A new site for each test, so a proxy login demanded by requireProxyLogin or the tunnels
     * recorded in one test never carry into another.
     */
    private FinanceSite site;

    @Before public void start() throws Exception { site = FinanceSite.start(); site.routeJvm(); }

    @After public void stop() { site.close(); }

    /**
     * Signs in as the site's admin account; the returned JSON carries the csrf field that the
     * tunnel tests check.
     */
    private static JSONObject login(ApiClient client) throws Exception {
        return client.request("/android-api.php?action=login", MainActivity.obj("login", "admin", "password", "admin-pass"));
    }

    @Test public void apiClientRefusesForeignAddressesAndKeepsTheSitesErrors() throws Exception {
        ApiClient client = new ApiClient();
        // A path starting with // names another host and fails as a plain IOException rather than
        // an ApiError.
        assertThrows(IOException.class, () -> client.request("//evil.test/x", null));
        // A plain http URL is refused as well, even on the app's own host name.
        assertThrows(IOException.class, () -> client.open("http://finance.example/"));
        // Empty login fields bring the site's own refusal: status 422, flagged as an application
        // error, with the site's message kept as the exception message.
        ApiClient.ApiError empty = assertThrows(ApiClient.ApiError.class, () -> client.request("/android-api.php?action=login",
                MainActivity.obj("login", "", "password", "")));
        assertEquals(422, empty.status);
        assertTrue(empty.isApplicationError);
        assertEquals("نام کاربری و رمز را وارد کنید.", empty.getMessage());
        // Without a session, the group API answers 401.
        ApiClient.ApiError signedOut = assertThrows(ApiClient.ApiError.class, () -> client.request("/group-api.php?action=workforce", null));
        assertEquals(401, signedOut.status);
        assertTrue(signedOut.isApplicationError);
        login(client);
        // After login the same client gets 403 rather than 401 for a write sent without a token,
        // so the session from the login is kept between requests.
        ApiClient.ApiError noToken = assertThrows(ApiClient.ApiError.class, () -> client.request("/employer-ledger-api.php?action=add_employer",
                MainActivity.obj("name", "x")));
        assertEquals(403, noToken.status);
    }

    @Test public void theTunnelCarriesRequestsThroughHttpAndSocksProxiesWithALogin() throws Exception {
        // The site now demands these credentials from every tunnel; the loop runs the same login
        // once through an HTTP upstream and once through a SOCKS one.
        site.requireProxyLogin("u", "p");
        for (boolean socks : new boolean[]{false, true}) {
            try (ProxyTunnel tunnel = new ProxyTunnel("127.0.0.1", site.port(), socks, "u", "p", null)) {
                ApiClient client = new ApiClient(false);
                // The client reaches the tunnel as an ordinary HTTP proxy in both rounds; only the
                // tunnel's socks flag changes how it reaches the site.
                client.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.localPort()));
                assertFalse(login(client).getString("csrf").isEmpty());
            }
        }
        // The site records each tunnel it accepted with its kind and user, and both kinds must
        // appear after the loop.
        String tunnels = site.tunnels().toString();
        assertTrue(tunnels, tunnels.contains("(http, user u)") && tunnels.contains("(socks, user u)"));
    }

    @Test public void theTunnelReleasesEachConnectionOnceItEnds() throws Exception {
        List<Socket> upstreams = new CopyOnWriteArrayList<>();
        // The factory opens each upstream socket itself and records it, so the test can later see
        // whether the tunnel closed it.
        try (ProxyTunnel tunnel = new ProxyTunnel("127.0.0.1", site.port(), false, "", "", (host, port) -> {
            Socket socket = new Socket(host, port);
            upstreams.add(socket);
            return socket;
        })) {
            byte[] established = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            try (Socket client = new Socket("127.0.0.1", tunnel.localPort())) {
                client.getOutputStream().write("CONNECT finance.example:443 HTTP/1.1\r\nHost: finance.example:443\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Reading exactly the length of the 200 line and then closing the client ends the
                // connection without sending any data through it.
                client.getInputStream().readNBytes(established.length);
            }
            // The tunnel closes the upstream asynchronously, so this polls up to 50 times at 100
            // ms (about five seconds) before asserting.
            for (int wait = 0; wait < 50 && !upstreams.get(0).isClosed(); wait++) Thread.sleep(100);
            assertTrue(upstreams.get(0).isClosed());
            try (Socket plain = new Socket("127.0.0.1", tunnel.localPort())) {
                plain.setSoTimeout(5000);
                plain.getOutputStream().write("GET http://finance.example/ HTTP/1.1\r\nHost: finance.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // A GET with an absolute URL is not a CONNECT and is answered with 405;
                // readAllBytes returns only once the connection is closed, and the 5 s timeout
                // keeps a hang from stalling the test.
                assertTrue(new String(plain.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 405"));
            }
        }
    }

    @Test public void aWrongProxyLoginFailsTheRequest() throws Exception {
        site.requireProxyLogin("u", "p");
        for (boolean socks : new boolean[]{false, true}) {
            // With a password that differs from the one the site requires, the login fails as an
            // IOException through both tunnel kinds.
            try (ProxyTunnel tunnel = new ProxyTunnel("127.0.0.1", site.port(), socks, "u", "wrong", null)) {
                ApiClient client = new ApiClient(false);
                client.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.localPort()));
                assertThrows(IOException.class, () -> login(client));
            }
        }
    }
}
