package io.agora.fpa.proxy;

/**
 * The error code definition.
 */
public final class ErrorCode {

    /**
     * The ok of the error code
     */
    public static final int FpaServiceErrorOK = 0;

    /**
     * The error code of the invalid argument
     */
    public static final int FpaServiceErrorInvalidArgument = -1;

    /**
     * The error code shows there is no enough memory for creating internal service
     * instance.
     */
    public static final int FpaServiceErrorNoMemory = -2;

    /**
     * The error code shows the service is not initialized.
     */
    public static final int FpaServiceErrorNotInitialized = -3;

    /**
     * The error code shows there is internal error.
     */
    public static final int FpaServiceErrorCoreInitializeFailed = -4;

    /**
     * The error code shows the android system failed to apply for the native port.
     */
    public static final int FpaServiceErrorUnableBindSocketPort = -5;

}
