/*
 * Mutable holder for one multi-lead ECG result: three averages, a lead-off flag and DiseaseInfo
 * entries, defaulting to zero, false and empty.
 */
package com.evmero.protocol.multi_lead.data

class MultiEcgDetectInfo {
    var avgHeart = 0
    var avgQt = 0
    var avgHrv = 0
    var isLeadOff = false
    var diseaseInfoList: List<DiseaseInfo> = ArrayList()


    override fun toString(): String {
        return "MultiEcgDetectInfo(avgHeart=$avgHeart, avgQt=$avgQt, avgHrv=$avgHrv, isLeadOff=$isLeadOff, diseaseInfoList=$diseaseInfoList)"
    }
}
