package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HRVOriginData;

/**
 * The HRV history: the day's score, read progress, each reading, then the end of the read.
 */
public interface IHRVOriginDataListener {
    void onDayHrvScore(int total, String riskPercentage, int avgHrv);

    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage);

    void onReadOriginProgress(float progress);

    void onHRVOriginListener(HRVOriginData originData);

    void onReadOriginComplete();
}
