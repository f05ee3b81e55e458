package com.evmero.protocol.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FloatUtil {

    /** Rounds the decimal text half up to scale digits: ("36.55", 1) gives 36.6. */
    public static float roundFloat(String value, int scale) {
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
