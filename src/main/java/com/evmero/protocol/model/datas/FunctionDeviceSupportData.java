/*
 * Records, per function, whether the band supports it, as public EFunctionStatus fields that
 * callers set and read directly. Two ints hold the sleep tag and the days of history. The two
 * helpers turn a status into a boolean for the blood oxygen and heart functions.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EFunctionStatus;

/**
 * Which functions the band offers, one status each, plus its sleep tag and the number of days of
 * history it keeps (wathcDay).
 */
public class FunctionDeviceSupportData {
    public EFunctionStatus heartDetect;
    public EFunctionStatus bp;
    public EFunctionStatus spo2H;
    public EFunctionStatus temperatureFunction;
    public EFunctionStatus bloodGlucose;
    public EFunctionStatus bloodComponent;
    public EFunctionStatus ecg;
    public EFunctionStatus hrvFunction;
    public EFunctionStatus stress;
    public EFunctionStatus fatigue;
    public EFunctionStatus emotion;
    public EFunctionStatus met;
    public EFunctionStatus bodyComponent;
    public EFunctionStatus women;
    public EFunctionStatus precisionSleep;
    public EFunctionStatus newCalcSport;
    public EFunctionStatus sportModel;
    public EFunctionStatus autoMeasure;
    public EFunctionStatus resetData;
    public int sleepTag;
    public int wathcDay;

    /**
     * True only for SUPPORT; any other status, and a field still null, gives false.
     */
    public boolean isSpo2h() {
        return spo2H == EFunctionStatus.SUPPORT;
    }

    public boolean isHeart() {
        return heartDetect == EFunctionStatus.SUPPORT;
    }
}
