/*
 * Collects every value of one stored mini checkup: ints and floats for the vitals measured
 * together, plus optional sub-objects for personal info, both blood pressure methods, skin
 * conductance, blood components and body composition. All state is written field by field through
 * setters after construction. Any field never set keeps its Java default of 0, 0.0 or null, so a
 * reader cannot tell a reading of 0 from one that was never set. Only the type and the core vitals
 * have getters.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored mini checkup: several vitals measured together, with the parts some record types add.
 */
public class MiniCheckupManualData extends BaseManualData {
    /**
     * The class puts no check on the type, so any int is kept as given; the sub-objects are set
     * separately and do not follow from it.
     */
    private int type;
    private int heart;
    private int oxygen;
    private int emotion;
    private int fatigue;
    private float bloodGlucose;
    private int highValue;
    private int lowValue;
    private int pressure;
    private int bloodGlucoseRisk;
    private float baseTemperature;
    private float temperature;
    private int hrv;
    private int id;
    private int bloodGlucoseType;
    /**
     * Each sub-object starts null and stays null until its setter runs; the setter stores the
     * given reference, so later changes to that object show through here.
     */
    private MiniCheckupBasePersonalInfo basePersonalInfo;
    private MiniCheckupBPPhotoelectric bpPhotoelectric;
    private MiniCheckupBPAirPump bpAirPump;
    private MiniCheckupSkinElectricity skinElectricity;
    private MiniCheckupBloodComponent bloodComponent;
    private MiniCheckupBodyComponent bodyComponent;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }

    public int getOxygen() {
        return oxygen;
    }

    public void setOxygen(int oxygen) {
        this.oxygen = oxygen;
    }

    public int getEmotion() {
        return emotion;
    }

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }

    public int getFatigue() {
        return fatigue;
    }

    public void setFatigue(int fatigue) {
        this.fatigue = fatigue;
    }

    public float getBloodGlucose() {
        return bloodGlucose;
    }

    public void setBloodGlucose(float bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    public int getHighValue() {
        return highValue;
    }

    public void setHighValue(int highValue) {
        this.highValue = highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public void setLowValue(int lowValue) {
        this.lowValue = lowValue;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setBloodGlucoseRisk(int bloodGlucoseRisk) {
        this.bloodGlucoseRisk = bloodGlucoseRisk;
    }

    public void setBaseTemperature(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBloodGlucoseType(int bloodGlucoseType) {
        this.bloodGlucoseType = bloodGlucoseType;
    }

    /**
     * Passing null clears a part that was set before.
     */
    public void setBasePersonalInfo(MiniCheckupBasePersonalInfo basePersonalInfo) {
        this.basePersonalInfo = basePersonalInfo;
    }

    public void setBpPhotoelectric(MiniCheckupBPPhotoelectric bpPhotoelectric) {
        this.bpPhotoelectric = bpPhotoelectric;
    }

    public void setBpAirPump(MiniCheckupBPAirPump bpAirPump) {
        this.bpAirPump = bpAirPump;
    }

    public void setSkinElectricity(MiniCheckupSkinElectricity skinElectricity) {
        this.skinElectricity = skinElectricity;
    }

    public void setBloodComponent(MiniCheckupBloodComponent bloodComponent) {
        this.bloodComponent = bloodComponent;
    }

    public void setBodyComponent(MiniCheckupBodyComponent bodyComponent) {
        this.bodyComponent = bodyComponent;
    }
}
