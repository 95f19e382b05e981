/*
 * Immutable description of one upstream target: chain id, host and port, plus whether a connection
 * that fails falls back rather than being reported as failed. All its fields are annotated as read
 * by native code.
 */
package io.agora.fpa.proxy;

import io.agora.fpa.proxy.annotations.AccessedByNative;

public final class FpaChainInfo {
    @AccessedByNative
    public final int chainId;
    @AccessedByNative
    public final String address;
    @AccessedByNative
    public final int port;
    @AccessedByNative
    public final boolean enableFallback;

    public FpaChainInfo(int chainId, String address, int port, boolean enableFallback) {
        this.chainId = chainId;
        this.address = address;
        this.port = port;
        this.enableFallback = enableFallback;
    }
}
