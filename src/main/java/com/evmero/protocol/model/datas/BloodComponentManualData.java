/*
 * Mutable record of one stored blood component measurement. It inherits the time stamp and version
 * from BaseManualData and adds five float values with plain getters and setters. Values that are
 * never set read as 0.
 */
package com.evmero.protocol.model.datas;

/**
 * Stored blood components: uric acid in μmol/L, the lipids in mmol/L.
 */
public class BloodComponentManualData extends BaseManualData {
    private float uricAcid;
    private float tCHO;
    private float tAG;
    private float hDL;
    private float lDL;

    public float getUricAcid() {
        return uricAcid;
    }

    public void setUricAcid(float uricAcid) {
        this.uricAcid = uricAcid;
    }

    /**
     * The accessors keep a lower-case letter after get and set (gettCHO, settCHO), so callers must
     * use these exact names.
     */
    public float gettCHO() {
        return tCHO;
    }

    public void settCHO(float tCHO) {
        this.tCHO = tCHO;
    }

    public float gettAG() {
        return tAG;
    }

    public void settAG(float tAG) {
        this.tAG = tAG;
    }

    public float gethDL() {
        return hDL;
    }

    public void sethDL(float hDL) {
        this.hDL = hDL;
    }

    public float getlDL() {
        return lDL;
    }

    public void setlDL(float lDL) {
        this.lDL = lDL;
    }
}
