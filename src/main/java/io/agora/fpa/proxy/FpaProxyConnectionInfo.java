/*
 * Holds the details of one proxied connection in five final fields. It is built only through a
 * private constructor marked for native callers and handed to the listener callbacks in
 * FpaProxyServiceImpl. toString renders it for logging.
 */
package io.agora.fpa.proxy;

import io.agora.fpa.proxy.annotations.CalledByNative;

public final class FpaProxyConnectionInfo {
    public final String dst_ip_or_domain;
    public final String proxy_type;
    public final String connection_id;
    public final int dest_port;
    public final int local_port;
    /**
     * Private, so Java code elsewhere cannot build one; the arguments map in order to address,
     * proxy type, connection id, destination port and local port.
     */
    @CalledByNative
    private FpaProxyConnectionInfo(String _address, String _type, String _connection, int _dest_port, int _local_port){
        this.dst_ip_or_domain = _address;
        this.proxy_type = _type;
        this.connection_id = _connection;
        this.dest_port = _dest_port;
        this.local_port = _local_port;
    }

    @Override
    public String toString(){
        final StringBuilder sb = new StringBuilder();
        sb.append("FpaProxyConnectionInfo@").append(Integer.toHexString(this.hashCode()))
                .append(" {domain='").append(dst_ip_or_domain).append('\'')
                .append(", type='").append(proxy_type).append('\'')
                .append(", id='").append(connection_id).append('\'')
                .append(", port_dest=").append(dest_port)
                .append(", port_local=").append(local_port)
                .append('}');
        return sb.toString();
    }
}
