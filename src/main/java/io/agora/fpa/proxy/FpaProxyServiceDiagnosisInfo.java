/*
 * Snapshot of the service's counters: the HTTP proxy port, relayed connections and failed
 * connections.
 */
package io.agora.fpa.proxy;

import io.agora.fpa.proxy.annotations.CalledByNative;

public final class FpaProxyServiceDiagnosisInfo {
    public final int http_proxy_port;
    public final int relayed_connections;
    public final int failed_connections;

    /**
     * The constructor is private, so Java callers get instances from getDiagnosisInfo rather than
     * building them.
     */
    @CalledByNative
    private FpaProxyServiceDiagnosisInfo(int _http_proxy_port, int _relayed, int _failed){
        this.http_proxy_port = _http_proxy_port;
        this.relayed_connections = _relayed;
        this.failed_connections = _failed;
    }

    @Override
    public String toString(){
        // The test matches the suffix "{port_http=..., relayed=..., failed=...}", so keep that
        // format.
        return "FpaProxyServiceDiagnosisInfo@" + Integer.toHexString(this.hashCode()) + " {port_http="
                + http_proxy_port + ", relayed=" + relayed_connections + ", failed=" + failed_connections + '}';
    }
}
