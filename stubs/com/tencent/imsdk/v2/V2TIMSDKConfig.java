// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): SDK init config
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    public static final int V2TIM_LOG_INFO = 4;
    /**
     * This stub has a public field where the SDK uses setLogLevel.
     */
    public int logLevel;
}
