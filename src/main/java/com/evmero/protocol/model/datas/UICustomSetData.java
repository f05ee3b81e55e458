package com.evmero.protocol.model.datas;

/**
 * What to show on the custom dial; the band answers with its custom dial slot.
 */
public class UICustomSetData {
}
