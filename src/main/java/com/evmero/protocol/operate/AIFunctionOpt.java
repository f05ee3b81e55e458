package com.evmero.protocol.operate;

import com.evmero.protocol.model.datas.AIDeviceConfigBean;

/**
 * The AI dial function: the result codes the app and the band exchange, and the preview
 * configuration used while the band has sent none.
 */
public class AIFunctionOpt {

    /** The app's result for a step of the AI dial exchange. */
    public enum AIAppErrorCode {
        SUCCESS,
        AI_DRAWING_FAILED_0x07
    }

    /** The band's result for a step of the AI dial exchange. */
    public enum AIDeviceErrorCode {
        SUCCESS,
        FAILED
    }

    public static class ConfigHolder {
        private static final ConfigHolder INSTANCE = new ConfigHolder();

        public static ConfigHolder getInstance() {
            return INSTANCE;
        }

        /** A 240x240 preview with square corners. */
        public AIDeviceConfigBean getDefaultConfig() {
            return new AIDeviceConfigBean(240, 240, 0);
        }
    }
}
