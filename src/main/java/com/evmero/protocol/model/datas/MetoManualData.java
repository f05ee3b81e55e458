/*
 * Adds one MET reading, kept as an int, to BaseManualData's stored measurement fields.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored MET value.
 */
public class MetoManualData extends BaseManualData {
    private int meto;

    public int getMeto() {
        return meto;
    }

    public void setMeto(int meto) {
        this.meto = meto;
    }
}
