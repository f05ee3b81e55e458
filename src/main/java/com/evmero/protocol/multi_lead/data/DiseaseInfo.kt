package com.evmero.protocol.multi_lead.data

import com.evmero.protocol.multi_lead.enums.EDisease

/**
 * One disease a multi-lead ECG measurement found.
 */
class DiseaseInfo(val disease: EDisease) {
    override fun toString(): String = "DiseaseInfo(disease=$disease)"
}
