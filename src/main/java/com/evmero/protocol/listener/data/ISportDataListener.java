package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SportData;

/**
 * Today's activity as read.
 */
public interface ISportDataListener {
    void onSportDataChange(SportData sportData);
}
