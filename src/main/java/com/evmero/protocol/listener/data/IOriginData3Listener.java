package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.model.datas.OriginData3;
import com.evmero.protocol.model.datas.OriginHalfHourData;
import com.evmero.protocol.model.datas.Spo2hOriginData;
import java.util.List;

/**
 * The five-minute history of the list protocols (3 and 5): read progress, the records in lists,
 * then the end of the read or a timeout.
 */
public interface IOriginData3Listener {
    void onReadOriginProgress(float progress);

    void onReadOriginProgressDetail(int day, String date, int totalPackage, int currentPackage);

    void onOriginFiveMinuteListDataChange(List<OriginData3> originData);

    void onOriginHalfHourDataChange(OriginHalfHourData originHalfData);

    void onOriginSpo2OriginListDataChange(List<Spo2hOriginData> spo2hOriginData);

    void onOriginHRVOriginListDataChange(List<HRVOriginData> hrvOriginData);

    void onReadOriginComplete();

    void onReadTimeout(int readFitLength);
}
