/*
 * Connection callbacks: onConnected comes first, then acceleration success, a failure or a
 * fallback.
 */
package io.agora.fpa.proxy;

public interface IFpaServiceListener {
    void onConnected(FpaProxyConnectionInfo connectionInfo);
    void onAccelerationSuccess(FpaProxyConnectionInfo connectionInfo);
    void onConnectionFailed(FpaProxyConnectionInfo connectionInfo, FailedReason reason);
    void onDisconnectedAndFallback(FpaProxyConnectionInfo connectionInfo, FailedReason reason);
}
