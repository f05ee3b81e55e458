/*
 * Adds one emotion reading, kept as an int, to what BaseManualData carries for a stored
 * measurement.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored emotion value.
 */
public class EmotionManualData extends BaseManualData {
    private int emotion;

    public int getEmotion() {
        return emotion;
    }

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }
}
