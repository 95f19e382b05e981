/*
 * Wraps the chain array given to setOrUpdateHttpProxyChainConfig, which returns -1 for an empty
 * array.
 */
package io.agora.fpa.proxy;

import io.agora.fpa.proxy.annotations.AccessedByNative;

public final class FpaHttpProxyChainConfig {
    @AccessedByNative
    public final FpaChainInfo[] chainArray;

    public FpaHttpProxyChainConfig(FpaChainInfo[] chainArray) {
        this.chainArray = chainArray;
    }
}
