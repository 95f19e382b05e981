/*
 * Runs the singleton service end to end against a local HTTP server that always answers "hello".
 * It covers config defaults and validation, start and its log file, parameter parsing, relaying
 * through the HTTP proxy port and a transparent chain port, listener event order and counters, and
 * stop. The steps share one service and one event list, so their order matters: the expected
 * events and the counts relayed=3, failed=2 come from exactly the seven connections made here.
 */
package io.agora.fpa.proxy;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpaProxyServiceTest {
    /**
     * Synchronized so the listener can append from whichever thread calls it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Writes raw bytes and reads until the peer closes. A peer that closes without answering
     * yields "".
     */
    private static String send(int port, String text) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(text.getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    private void add(String event, FpaProxyConnectionInfo info) {
        events.add(event + " " + info.proxy_type + " " + info.dst_ip_or_domain + ":" + info.dest_port + " " + info.local_port);
    }

    @Test
    public void configuresStartsRelaysAndStops() throws Exception {
        // An empty log directory is rejected when the builder is created, not in build().
        assertThrows(RuntimeException.class, () -> new FpaProxyServiceConfig.Builder(""));
        Path dir = Files.createTempDirectory("fpa");
        // setToken(null) and setLogFileSizeKb(0) are checked next: the token becomes "", and a
        // size of 0 becomes 1024 KB.
        FpaProxyServiceConfig config = new FpaProxyServiceConfig.Builder(dir.toString()).setAppId("app")
                .setToken(null).setLogLevel(LogLevel.INFO).setLogFileSizeKb(0).build();
        assertEquals("", config.token);
        assertEquals(1, config.logLevel);
        assertEquals(1024, config.fileSizeInKb);
        FpaProxyService service = FpaProxyService.getInstance();
        assertThrows(RuntimeException.class, () -> service.start(null));
        // A config built with only a log path, without setAppId, is refused by start.
        assertThrows(RuntimeException.class, () -> service.start(new FpaProxyServiceConfig.Builder("x").build()));
        assertEquals(0, service.start(config));
        assertTrue(new String(Files.readAllBytes(dir.resolve("fpa_service.log"))).contains("app id app"));
        service.setListener(new IFpaServiceListener() {
            public void onConnected(FpaProxyConnectionInfo info) { add("connected", info); }
            public void onAccelerationSuccess(FpaProxyConnectionInfo info) { add("accelerated", info); }
            public void onConnectionFailed(FpaProxyConnectionInfo info, FailedReason reason) { add("failed " + reason, info); }
            public void onDisconnectedAndFallback(FpaProxyConnectionInfo info, FailedReason reason) { add("fell back " + reason, info); }
        });
        // Leading and trailing spaces around a JSON object are accepted, while a JSON array
        // returns -1.
        assertEquals(0, service.setParameters(" {\"a\": 1} "));
        assertEquals(-1, service.setParameters("[1]"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        // A socket bound to port 0 and closed at once leaves a port that nothing listens on, which
        // the test uses as the unreachable destination "closed".
        ServerSocket unused = new ServerSocket(0);
        unused.close();
        int port = server.getAddress().getPort(), proxy = service.getHttpProxyPort(), closed = unused.getLocalPort();
        FpaChainInfo chain = new FpaChainInfo(1, "127.0.0.1", port, false);
        // An empty chain array returns -1, and the one-chain config that follows returns 0.
        assertEquals(-1, service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig(new FpaChainInfo[0])));
        assertEquals(0, service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig(new FpaChainInfo[]{chain})));
        Proxy http = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy));
        assertEquals("hello", new String(new URL("http://127.0.0.1:" + port).openConnection(http).getInputStream().readAllBytes()));
        // CONNECT first gets the proxy's own 200 line, then the tunnelled server's reply. This
        // adds only a "connected" event, with the host as written, localhost.
        assertTrue(send(proxy, "CONNECT localhost:" + port + " HTTP/1.1\r\n\r\nGET / HTTP/1.0\r\n\r\n")
                .matches("HTTP/1.1 200 Connection established\r\n\r\nHTTP/1.1 200 (?s).*hello"));
        // A GET to the closed port answers 502 and fires onConnectionFailed with CONNECT_FAILED.
        assertTrue(send(proxy, "GET http://127.0.0.1:" + closed + "/ HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502 "));
        int local = service.getTransparentProxyPort(chain);
        // Chain 2 has fallback enabled and targets the closed port. Its connection is closed with
        // no data and fires onDisconnectedAndFallback instead of onConnectionFailed.
        int fallback = service.getTransparentProxyPort(new FpaChainInfo(2, "127.0.0.1", closed, true));
        // Asking again for the same chain returns the same local port, and null returns -1.
        assertEquals(local, service.getTransparentProxyPort(chain));
        assertEquals(-1, service.getTransparentProxyPort(null));
        assertTrue(send(local, "GET / HTTP/1.0\r\n\r\n").endsWith("hello"));
        assertEquals("", send(fallback, ""));
        String at = "127.0.0.1:" + port + " ", gone = "127.0.0.1:" + closed + " ";
        // Expected order: the proxy GET (connected, accelerated), the CONNECT (connected only),
        // the failed GET, the transparent GET (connected, accelerated), then the fallback.
        assertEquals(Arrays.asList("connected http " + at + proxy, "accelerated http " + at + proxy, "connected http localhost:"
                + port + " " + proxy, "failed CONNECT_FAILED http " + gone + proxy, "connected transparent " + at + local,
                "accelerated transparent " + at + local, "fell back CONNECT_FAILED transparent " + gone + fallback), events);
        // relayed=3 matches the two proxy requests that reached the server plus the transparent
        // GET. failed=2 matches the failed GET plus the fallback.
        assertTrue(service.getDiagnosisInfo().toString().endsWith("{port_http=" + proxy + ", relayed=3, failed=2}"));
        assertEquals("1.0.0-stand-in", FpaProxyService.getSdkVersion());

        service.stop();
        // After stop, setParameters returns -1 and the proxy port refuses connections.
        assertEquals(-1, service.setParameters("{}"));
        assertThrows(IOException.class, () -> send(proxy, ""));
        // The stopped singleton cannot be started again with the same config.
        assertThrows(RuntimeException.class, () -> service.start(config));
        // No callbacks arrive after stop, so the list still holds the seven events checked above.
        assertEquals(7, events.size());
    }
}
