package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.OriginData;
import com.evmero.protocol.model.datas.OriginHalfHourData;

/**
 * The five-minute history, one record at a time: read progress, the records, then the end of
 * the read or a timeout.
 */
public interface IOriginDataListener {
    void onReadOriginProgress(float progress);

    void onReadOriginProgressDetail(int day, String date, int packetNumber, int packetSize);

    void onOringinFiveMinuteDataChange(OriginData originData);

    void onOringinHalfHourDataChange(OriginHalfHourData originHalfData);

    void onReadOriginComplete();

    void onReadTimeout(int readFitLength);
}
