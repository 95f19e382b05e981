package io.agora.fpa.proxy;

/**
 * Why a connection failed; the ordinal is the code that native code reports.
 */
public enum FailedReason {
    UNKNOWN_REASON,
    DNS_QUERY_FAILED,
    CONNECT_FAILED;

    public static FailedReason create(int code) {
        return code > 0 && code < values().length ? values()[code] : UNKNOWN_REASON;
    }
}
