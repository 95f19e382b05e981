/*
 * Starts the service and fetches the -Durl address twice, once through the HTTP proxy port and
 * once through the transparent port of a single chain aimed at that host. It then prints the
 * listener events, diagnosis counters, SDK version and log directory, and stops the service. The
 * chain is configured before either port is queried, and all steps run on the one singleton.
 */
package io.agora.fpa.proxy;

import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: fetches -Durl through the service. */
@RunWith(RobolectricTestRunner.class)
public class FpaProxyExample implements IFpaServiceListener {
    private static void print(Object line) {
        System.out.println(line);
    }

    /**
     * IOException is caught and printed, so a failing route does not skip the fetches, diagnosis
     * and stop that follow.
     */
    private static void fetch(String how, URL url, Proxy proxy) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
            print(how + ": status " + connection.getResponseCode() + ", "
                    + connection.getInputStream().readAllBytes().length + " bytes");
        } catch (IOException e) {
            print(how + ": " + e);
        }
    }

    public void onConnected(FpaProxyConnectionInfo info) { print("connected " + info); }
    public void onAccelerationSuccess(FpaProxyConnectionInfo info) { print("accelerated " + info); }
    public void onConnectionFailed(FpaProxyConnectionInfo info, FailedReason reason) { print("failed " + reason + " " + info); }
    public void onDisconnectedAndFallback(FpaProxyConnectionInfo info, FailedReason reason) { print("fell back " + reason + " " + info); }

    @Test
    public void run() throws Exception {
        URL url = new URL(System.getProperty("url"));
        String logs = Files.createTempDirectory("fpa").toString();
        FpaProxyService service = FpaProxyService.getInstance();
        service.setListener(this);
        print("start: " + service.start(new FpaProxyServiceConfig.Builder(logs).setAppId("example").build()));
        FpaChainInfo chain = new FpaChainInfo(1, url.getHost(), url.getPort() < 0 ? 80 : url.getPort(), false);
        print("chains: " + service.setOrUpdateHttpProxyChainConfig(new FpaHttpProxyChainConfig(new FpaChainInfo[]{chain})));
        int proxy = service.getHttpProxyPort(), local = service.getTransparentProxyPort(chain);
        fetch("http proxy port " + proxy, url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(FpaProxyService.LOCAL_HOST, proxy)));
        // This request goes straight to the local transparent port with Proxy.NO_PROXY, keeping
        // only the path and query from -Durl. The chain supplies the real destination.
        fetch("transparent port " + local, new URL("http", FpaProxyService.LOCAL_HOST, local, url.getFile()), Proxy.NO_PROXY);
        print(service.getDiagnosisInfo());
        print("version " + FpaProxyService.getSdkVersion() + ", " + FpaProxyService.getSdkBuildInfo());
        print("log file in " + logs);
        service.stop();
    }
}
