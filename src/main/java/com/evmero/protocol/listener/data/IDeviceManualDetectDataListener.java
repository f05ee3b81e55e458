/*
 * Receives the manual measurement records read from the band, one callback per kind of record,
 * plus progress and the end of the read. It extends IListener, so it can be held wherever that
 * common type is expected. All sixteen methods are abstract, so an implementer must supply each of
 * them, even for kinds it does not use.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.model.datas.BloodComponentManualData;
import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.EmotionManualData;
import com.evmero.protocol.model.datas.FatigueManualData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.evmero.protocol.model.datas.MetoManualData;
import com.evmero.protocol.model.datas.MiniCheckupManualData;
import com.evmero.protocol.model.datas.PressureManualData;
import com.evmero.protocol.model.datas.SkinConductanceManualData;
import java.util.List;

/**
 * The records of manual measurements stored on the band, one list per kind, then the end of
 * the read.
 */
public interface IDeviceManualDetectDataListener extends IListener {
    /**
     * BloodPressureManualData extends BaseManualData, so each record in this list carries its own
     * time stamp in epoch seconds and a format version.
     */
    void onBloodPressureDataChange(List<BloodPressureManualData> list);

    void onHeartRateDataChange(List<HeartRateManualData> list);

    void onBloodGlucoseDataChange(List<BloodGlucoseManualData> list);

    void onPressureManualDataChange(List<PressureManualData> list);

    void onBloodOxygenDataChange(List<BloodOxygenManualData> list);

    void onBodyTemperatureDataChange(List<BodyTemperatureManualData> list);

    void onMetoManualDataChange(List<MetoManualData> list);

    void onHrvManualDataChange(List<HrvManualData> list);

    void onBloodComponentManualDataChange(List<BloodComponentManualData> list);

    void onMiniCheckupManualDataChange(List<MiniCheckupManualData> list);

    void onEmotionManualDataChange(List<EmotionManualData> list);

    void onFatigueManualDataChange(List<FatigueManualData> list);

    void onSkinConductanceManualDataChange(List<SkinConductanceManualData> list);

    /**
     * Progress arrives as a float; this interface does not fix its scale.
     */
    void onReadProgress(float progress);

    /**
     * onReadComplete and onReadFail are the two callbacks that mark the end of a read.
     */
    void onReadComplete();

    void onReadFail();
}
