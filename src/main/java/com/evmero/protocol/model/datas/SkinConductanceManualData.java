/*
 * Keeps a standalone skin conductance measurement as five ints on top of BaseManualData, each set
 * through its own setter; only skin moisture has a getter. MiniCheckupSkinElectricity holds a
 * matching set for a mini checkup under different field names.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored skin conductance measurement.
 */
public class SkinConductanceManualData extends BaseManualData {
    private int emotionLevel;
    private int skinMoisture;
    private int depressionRisk;
    private int snsActivation;
    private int cortisolValue;

    public void setEmotionLevel(int emotionLevel) {
        this.emotionLevel = emotionLevel;
    }

    public int getSkinMoisture() {
        return skinMoisture;
    }

    public void setSkinMoisture(int skinMoisture) {
        this.skinMoisture = skinMoisture;
    }

    public void setDepressionRisk(int depressionRisk) {
        this.depressionRisk = depressionRisk;
    }

    public void setSnsActivation(int snsActivation) {
        this.snsActivation = snsActivation;
    }

    public void setCortisolValue(int cortisolValue) {
        this.cortisolValue = cortisolValue;
    }
}
