package com.evmero.protocol.model.datas;

/**
 * A meal's blood glucose calibration; the app takes no values from it.
 */
public class MealInfo {
}
