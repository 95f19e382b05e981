/*
 * Public entry point to the proxy service: one lazily created instance forwards each call to a
 * single FpaProxyServiceImpl. Creating that object loads the native libraries and runs native
 * setup. Callers set a listener, start with a config, query ports or diagnostics, and stop when
 * done.
 */
package io.agora.fpa.proxy;

import androidx.annotation.NonNull;

public final class FpaProxyService {
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * The holder class is initialized only on first access, so the instance is created once and
     * only when needed.
     */
    private static final class InstanceHolder {
        static final FpaProxyService sInstance = new FpaProxyService();
    }

    public static synchronized FpaProxyService getInstance(){
        return InstanceHolder.sInstance;
    }

    private final FpaProxyServiceImpl impl = new FpaProxyServiceImpl();

    private FpaProxyService(){}

    public void setListener(IFpaServiceListener listener){
        impl.setListener(listener);
    }

    public void stop(){
        impl.stop();
    }

    public int start(@NonNull FpaProxyServiceConfig config) throws Exception{
        try {
            return impl.start(config);
        }catch (Exception exp){
            throw exp;
        }
    }

    public int setOrUpdateHttpProxyChainConfig(@NonNull FpaHttpProxyChainConfig config){
        return impl.setOrUpdateHttpProxyChainConfig(config);
    }

    public int setParameters(String param){
        return impl.setParameters(param);
    }

    public int getHttpProxyPort(){
        return impl.getHttpProxyPort();
    }

    public int getTransparentProxyPort(FpaChainInfo chainInfo){
        // A null chain returns -1 without reaching native code; otherwise its id, address, port
        // and fallback flag are unpacked.
        if(null == chainInfo){
            return ErrorCode.FpaServiceErrorInvalidArgument;
        }
        return impl.getTransparentProxyPort(chainInfo.chainId, chainInfo.address,chainInfo.port, chainInfo.enableFallback);
    }

    public FpaProxyServiceDiagnosisInfo getDiagnosisInfo(){
        return impl.getDiagnosisInfo();
    }

    public static String getSdkBuildInfo(){
        return FpaProxyServiceImpl.getSdkBuildInfo();
    }

    public static String getSdkVersion(){
        return FpaProxyServiceImpl.getSdkVersion();
    }
}
