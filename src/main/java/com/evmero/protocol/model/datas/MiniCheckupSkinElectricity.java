/*
 * Holds the five skin conductance results of a mini checkup as ints, each written through its own
 * setter; MiniCheckupManualData keeps the whole object as skinElectricity.
 * SkinConductanceManualData keeps a matching set of five for a standalone measurement under other
 * field names.
 */
package com.evmero.protocol.model.datas;

/**
 * A mini checkup's skin conductance values.
 */
public class MiniCheckupSkinElectricity {
    private int emotion;
    private int skinMoistureContent;
    private int depressionRisk;
    private int sympatheticActivity;
    private int cortisolConcentration;

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }

    public void setSkinMoistureContent(int skinMoistureContent) {
        this.skinMoistureContent = skinMoistureContent;
    }

    public void setDepressionRisk(int depressionRisk) {
        this.depressionRisk = depressionRisk;
    }

    public void setSympatheticActivity(int sympatheticActivity) {
        this.sympatheticActivity = sympatheticActivity;
    }

    public void setCortisolConcentration(int cortisolConcentration) {
        this.cortisolConcentration = cortisolConcentration;
    }
}
