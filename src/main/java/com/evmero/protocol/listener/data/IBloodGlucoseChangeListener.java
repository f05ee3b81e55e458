package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.MealInfo;
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;
import com.evmero.protocol.model.enums.EBloodGlucoseStatus;

/**
 * Blood glucose measurement and calibration: steps and results of a measurement, reading and
 * writing the calibration per meal (multiple) or as one delta.
 */
public interface IBloodGlucoseChangeListener {
    void onBGMultipleAdjustingReadSuccess(boolean supported, MealInfo breakfast, MealInfo lunch, MealInfo dinner);

    void onBGMultipleAdjustingReadFailed();

    void onBGMultipleAdjustingSettingSuccess();

    void onBGMultipleAdjustingSettingFailed();

    void onBloodGlucoseAdjustingReadSuccess(boolean supported, float delta);

    void onBloodGlucoseAdjustingReadFailed();

    void onBloodGlucoseAdjustingSettingSuccess(boolean supported, float delta);

    void onBloodGlucoseAdjustingSettingFailed();

    void onBloodGlucoseDetect(int progress, float bloodGlucoseValue, EBloodGlucoseRiskLevel level);

    void onBloodGlucoseStopDetect();

    void onDetectError(int errorType, EBloodGlucoseStatus status);
}
