/*
 * Mutable record of one stored blood pressure measurement, filled field by field through setters
 * on top of the BaseManualData time stamp and version. Getters exist for the mode, heart rate,
 * systolic, diastolic, test status, credibility and test time. The remaining fields, from height
 * down to the acceleration arrays, have setters only.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored blood pressure measurement (mmHg) with the heart rate; version-1 records also carry
 * the measurement mode (1 = air cuff), test status and credibility, and the cuff's raw traces.
 */
public class BloodPressureManualData extends BaseManualData {
    /**
     * Defaults to 0 until set. The class comment gives 1 for an air cuff, and the code names no
     * other value.
     */
    private int measurementMode;
    private int heartRate;
    /**
     * Systolic and diastolic in mmHg, stored as plain ints with no range check.
     */
    private int systolic;
    private int diastolic;
    /**
     * Raw ints. Per the class comment, only version-1 records carry status and credibility, so on
     * other records these read 0 unless they are set.
     */
    private int testStatus;
    private int resultCredibility;
    private int testTime;
    /**
     * Profile of the person measured, stored as given with no check.
     */
    private int height;
    private int weight;
    private int age;
    private boolean male;
    private int testFailTimeoutCount;
    /**
     * Hardware model numbers of the pump, AFE, accelerometer and MCU, kept as raw ints.
     */
    private int pumpModel;
    private int afeModel;
    private int accelerationModel;
    private int mcuModel;
    private String algorithmVersion;
    private String softwareVersion;
    /**
     * Raw cuff traces. Each setter stores the array reference it is given, so later changes made
     * by the caller show through here, and null is accepted.
     */
    private int[] attitudeArray;
    private int[] sportArray;
    private int[] pressureAdcArray;
    private int[] ppgAdcArray;
    private int[] accelerationXArray;
    private int[] accelerationYArray;
    private int[] accelerationZArray;

    public int getMeasurementMode() {
        return measurementMode;
    }

    public void setMeasurementMode(int measurementMode) {
        this.measurementMode = measurementMode;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }

    public int getResultCredibility() {
        return resultCredibility;
    }

    public void setResultCredibility(int resultCredibility) {
        this.resultCredibility = resultCredibility;
    }

    public int getTestTime() {
        return testTime;
    }

    public void setTestTime(int testTime) {
        this.testTime = testTime;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public void setTestFailTimeoutCount(int testFailTimeoutCount) {
        this.testFailTimeoutCount = testFailTimeoutCount;
    }

    public void setPumpModel(int pumpModel) {
        this.pumpModel = pumpModel;
    }

    public void setAfeModel(int afeModel) {
        this.afeModel = afeModel;
    }

    public void setAccelerationModel(int accelerationModel) {
        this.accelerationModel = accelerationModel;
    }

    public void setMcuModel(int mcuModel) {
        this.mcuModel = mcuModel;
    }

    public void setAlgorithmVersion(String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setAttitudeArray(int[] attitudeArray) {
        this.attitudeArray = attitudeArray;
    }

    public void setSportArray(int[] sportArray) {
        this.sportArray = sportArray;
    }

    public void setPressureAdcArray(int[] pressureAdcArray) {
        this.pressureAdcArray = pressureAdcArray;
    }

    public void setPpgAdcArray(int[] ppgAdcArray) {
        this.ppgAdcArray = ppgAdcArray;
    }

    public void setAccelerationXArray(int[] accelerationXArray) {
        this.accelerationXArray = accelerationXArray;
    }

    public void setAccelerationYArray(int[] accelerationYArray) {
        this.accelerationYArray = accelerationYArray;
    }

    public void setAccelerationZArray(int[] accelerationZArray) {
        this.accelerationZArray = accelerationZArray;
    }
}
