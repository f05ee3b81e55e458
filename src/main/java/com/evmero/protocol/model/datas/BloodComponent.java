/*
 * Holds one set of blood component values. All five fields are final and set only by the
 * constructor, so the values cannot change once the object is built.
 */
package com.evmero.protocol.model.datas;

/**
 * Blood components: uric acid in μmol/L, the lipids in mmol/L.
 */
public class BloodComponent {
    private final float uricAcid;
    /**
     * The lipid getters use upper-case names such as getTCHO, unlike gettCHO in
     * BloodComponentManualData.
     */
    private final float tCHO;
    private final float tAG;
    private final float hDL;
    private final float lDL;

    public BloodComponent(float uricAcid, float tCHO, float tAG, float hDL, float lDL) {
        this.uricAcid = uricAcid;
        this.tCHO = tCHO;
        this.tAG = tAG;
        this.hDL = hDL;
        this.lDL = lDL;
    }

    public float getUricAcid() {
        return uricAcid;
    }

    public float getTCHO() {
        return tCHO;
    }

    public float getTAG() {
        return tAG;
    }

    public float getHDL() {
        return hDL;
    }

    public float getLDL() {
        return lDL;
    }
}
