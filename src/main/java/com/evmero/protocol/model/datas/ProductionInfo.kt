package com.evmero.protocol.model.datas

/**
 * Holds a single mutable tpVersion string, empty until assigned.
 */
class ProductionInfo {
    var tpVersion = ""
}
