/*
 * Bridges the Java API to the native proxy service: the static initializer loads two shared
 * libraries, the constructor creates the native instance, and each synchronized method checks its
 * arguments before passing them to a native counterpart. start hands a weak reference to this
 * object to native code, and native code later calls the static handle methods with such a
 * reference to deliver connection events to the current listener. Instance methods lock on this
 * object, so calls from different threads run one at a time; the static callbacks take no lock.
 */
package io.agora.fpa.proxy;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.agora.fpa.proxy.annotations.AccessedByNative;
import io.agora.fpa.proxy.annotations.CalledByNative;

import java.lang.ref.WeakReference;

class FpaProxyServiceImpl {
    private final static String TAG = "FpaProxyServiceImpl";
    private static boolean libLoaded = false;
    private native int  nativeSetup();
    private native int nativeServiceStart(WeakReference<FpaProxyServiceImpl> weakReference, FpaProxyServiceConfig config);
    private native int nativeStop();
    private native int nativeSetParameters(String parameters);
    private native int nativeSetOrUpdateHttpProxyChainConfig(FpaHttpProxyChainConfig config);
    private native int nativeGetHttpProxyPort();
    private native int nativeGetTransparentProxyPort(int chain_id, String dst_ip_or_domain, int dst_port, boolean enable_fallback);
    private native FpaProxyServiceDiagnosisInfo nativeGetDiagnosisInfo();
    private native static String nativeGetSDKVersion();
    private native static String nativeGetSDKBuildInfo();

    /**
     * Loads both libraries at most once per process, guarded by libLoaded under the class lock; it
     * must run before any native method is called, which the static initializer ensures.
     */
    private static void loadSharedLibrary(){
        synchronized (FpaProxyServiceImpl.class){
            if(!libLoaded){
                System.loadLibrary("agora_fpa_service");
                System.loadLibrary("agora_fpa_sdk");
                libLoaded = true;
            }
        }
    }

    @AccessedByNative
    private long mNativePtr = 0;
    private IFpaServiceListener mListener = null;

    static {
        loadSharedLibrary();
    }

    FpaProxyServiceImpl(){
        // A negative setup result is only logged, so construction still succeeds and later calls
        // still go to native code.
        if(nativeSetup() < 0){
            Log.e(TAG, "Create native service instance failed");
        }
    }

    synchronized void setListener(IFpaServiceListener listener){
        this.mListener = listener;
    }

    synchronized void stop(){
        // Native stop runs first, then the listener is cleared so that callbacks arriving
        // afterwards find no listener.
        nativeStop();
        this.setListener(null);
        mNativePtr = 0;
    }

    synchronized int start(FpaProxyServiceConfig config) throws Exception{
        if(null == config) {
            throw new RuntimeException("must have a config instance");
        }

        if(TextUtils.isEmpty(config.appId)){
            throw new RuntimeException("appId and token not empty");
        }

        // A weak reference lets native code keep a handle for callbacks without keeping this
        // object reachable. A negative result becomes an exception, so callers only see zero or
        // positive returns.
        final int ret = nativeServiceStart(new WeakReference<>(this), config);
        if(ret < 0){
            throw new RuntimeException("start service failed");
        }
        return ret;
    }

    synchronized int setOrUpdateHttpProxyChainConfig(@NonNull FpaHttpProxyChainConfig config){
        // A null config or an empty chain array returns -1 (invalid argument) before native code
        // is called.
        if(null == config || config.chainArray.length <= 0 ){
            return ErrorCode.FpaServiceErrorInvalidArgument;
        }

        return nativeSetOrUpdateHttpProxyChainConfig(config);
    }

    synchronized int setParameters(String param){
        if(mNativePtr == 0) {
            return -1;
        }
        return nativeSetParameters(param);
    }

    synchronized int getHttpProxyPort(){
        return nativeGetHttpProxyPort();
    }

    synchronized int getTransparentProxyPort(int chain_id, String dst_ip_or_domain, int dest_port, boolean enable_fallback){
        return nativeGetTransparentProxyPort(chain_id, dst_ip_or_domain, dest_port, enable_fallback);
    }

    synchronized FpaProxyServiceDiagnosisInfo getDiagnosisInfo(){
        return nativeGetDiagnosisInfo();
    }

    static String getSdkBuildInfo(){
        return nativeGetSDKBuildInfo();
    }

    static String getSdkVersion(){
        return nativeGetSDKVersion();
    }

    @CalledByNative
    private static void handleOnConnected(WeakReference<FpaProxyServiceImpl> weakReference, @Nullable FpaProxyConnectionInfo connectionInfo){
        // Drops the event when the reference is null, the object has been collected, or no
        // listener is set; all four handlers follow this pattern.
        if(null != weakReference && weakReference.get() != null){
            IFpaServiceListener listener = weakReference.get().mListener;
            if(null != listener){
                listener.onConnected(connectionInfo);
            }
        }
    }

    @CalledByNative
    private static void handleOnAccelerationSuccess(WeakReference<FpaProxyServiceImpl> weakReference, @Nullable FpaProxyConnectionInfo connectionInfo){
        if(null != weakReference && weakReference.get() != null){
            IFpaServiceListener listener = weakReference.get().mListener;
            if(null != listener){
                listener.onAccelerationSuccess(connectionInfo);
            }
        }
    }

    @CalledByNative
    private static void handleOnConnectionFailed(WeakReference<FpaProxyServiceImpl> weakReference,@Nullable FpaProxyConnectionInfo connectionInfo, int reason){
        if(null != weakReference && weakReference.get() != null){
            IFpaServiceListener listener = weakReference.get().mListener;
            if(null != listener){
                // The raw integer reason from native code is converted with FailedReason.create
                // before it reaches the listener.
                listener.onConnectionFailed(connectionInfo, FailedReason.create(reason));
            }
        }
    }

    @CalledByNative
    private static void handleOnDisconnectedAndFallback(WeakReference<FpaProxyServiceImpl> weakReference,@Nullable FpaProxyConnectionInfo connectionInfo, int reason){
        if(null != weakReference && weakReference.get() != null){
            IFpaServiceListener listener = weakReference.get().mListener;
            if(null != listener){
                listener.onDisconnectedAndFallback(connectionInfo, FailedReason.create(reason));
            }
        }
    }

}
