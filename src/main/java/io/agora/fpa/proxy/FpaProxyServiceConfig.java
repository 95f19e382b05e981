/*
 * Immutable settings that native code reads when the service starts: app id, token, log level, log
 * file size in KB and log file path. They can only be made through Builder, which requires a
 * non-empty log path and supplies defaults for the rest.
 */
package io.agora.fpa.proxy;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.agora.fpa.proxy.annotations.AccessedByNative;

public final class FpaProxyServiceConfig {
    @AccessedByNative
    public final String appId;
    @AccessedByNative
    public final String token;
    @AccessedByNative
    public final int logLevel;
    @AccessedByNative
    public final int fileSizeInKb;
    @AccessedByNative
    public final String logFilePath;

    private FpaProxyServiceConfig(String appId, String token, int logLevel, int fileSizeInKb, String logFilePath) {
        this.appId = appId;
        this.token = token;
        this.logLevel = logLevel;
        this.logFilePath = logFilePath;
        this.fileSizeInKb = fileSizeInKb;
    }

    public static final class Builder{
        private String mAppId;
        private String mToken = "";
        private int mLogLevel = 0;
        private int mLogFileSizeInKb = 1024;
        private String mLogFilePath;

        /**
         * An empty or null path throws at once, so every built config carries a log file path.
         */
        public Builder(@NonNull String logFile){
            if(TextUtils.isEmpty(logFile)){
                throw new RuntimeException("must set log file path like: Context.getCacheDir().getAbsoluteFile()");
            }
            this.mLogFilePath = logFile;
        }

        public FpaProxyServiceConfig build(){
            // The app id has no default; if setAppId was never called it stays null, and
            // FpaProxyServiceImpl.start rejects it.
            return new FpaProxyServiceConfig(mAppId, mToken, mLogLevel, mLogFileSizeInKb,mLogFilePath);
        }

        public Builder setAppId(String id){
            this.mAppId = id;
            return this;
        }

        public  Builder setToken(String token){
            // A null or empty token is ignored and the previous value is kept, which starts as the
            // empty string.
            if(!TextUtils.isEmpty(token)) {
                this.mToken = token;
            }
            return this;
        }

        public Builder setLogLevel(LogLevel level){
            this.mLogLevel = level.getLevel();
            return this;
        }

        public Builder setLogFileSizeKb(int size){
            // Zero or negative sizes fall back to 1024; for example, 0 or -5 gives 1024, while
            // 2048 is kept.
            if(size <= 0){
                this.mLogFileSizeInKb = 1024;
            }else {
                this.mLogFileSizeInKb = size;
            }
            return this;
        }
    }
}
