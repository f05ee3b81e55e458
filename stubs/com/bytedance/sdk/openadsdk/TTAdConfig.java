// Stand-in for the Pangle ad SDK's start settings: holds what the app sets.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    String appId;
    String appName;
    boolean useMediation;
    boolean supportMultiProcess;
    TTCustomController customController;

    public static final class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        public Builder appName(String appName) { config.appName = appName; return this; }
        public Builder useMediation(boolean useMediation) { config.useMediation = useMediation; return this; }
        public Builder supportMultiProcess(boolean supportMultiProcess) { config.supportMultiProcess = supportMultiProcess; return this; }
        public Builder customController(TTCustomController customController) { config.customController = customController; return this; }
        public TTAdConfig build() { return config; }
    }
}
