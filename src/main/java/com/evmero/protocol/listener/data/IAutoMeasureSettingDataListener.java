package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.AutoMeasureData;
import java.util.List;

/**
 * The band's auto-measure settings as read, and the result of writing one.
 */
public interface IAutoMeasureSettingDataListener {
    void onSettingDataChange(List<AutoMeasureData> data);

    void onSettingDataChangeSuccess();

    void onSettingDataChangeFail();
}
