package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EVPCuffBPTestStatus;

/**
 * One step of a cuff blood pressure measurement: its status, the cuff pressure and the result in
 * mmHg.
 */
public class VPCuffBPTestData {
    private final EVPCuffBPTestStatus status;
    private final int pressureValue;
    private final int sbpValue;
    private final int dbpValue;

    public VPCuffBPTestData(EVPCuffBPTestStatus status, int pressureValue, int sbpValue, int dbpValue) {
        this.status = status;
        this.pressureValue = pressureValue;
        this.sbpValue = sbpValue;
        this.dbpValue = dbpValue;
    }

    public EVPCuffBPTestStatus getStatus() {
        return status;
    }

    public int getPressureValue() {
        return pressureValue;
    }

    public int getSbpValue() {
        return sbpValue;
    }

    public int getDbpValue() {
        return dbpValue;
    }
}
