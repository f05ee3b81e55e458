package com.evmero.protocol.model.datas;

/**
 * A mini checkup's blood components: uric acid in μmol/L, the lipids in mmol/L.
 */
public class MiniCheckupBloodComponent {
    private float uricAcid;
    private float tCHO;
    private float tAG;
    private float hDL;
    private float lDL;

    public void setUricAcid(float uricAcid) {
        this.uricAcid = uricAcid;
    }

    public void settCHO(float tCHO) {
        this.tCHO = tCHO;
    }

    public void settAG(float tAG) {
        this.tAG = tAG;
    }

    public void sethDL(float hDL) {
        this.hDL = hDL;
    }

    public void setlDL(float lDL) {
        this.lDL = lDL;
    }
}
