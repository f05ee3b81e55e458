package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BodyComponent;
import java.util.List;

/**
 * The body composition records stored on the band; the list may be null.
 */
public interface IBodyComponentReadDataListener {
    void readBodyComponentDataFinish(List<BodyComponent> bodyComponentList);
}
