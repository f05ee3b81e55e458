/*
 * Receives health light status. Read and setting results carry a success flag alongside the
 * status, while reports carry only the status.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.EHealthLightStatus

interface IHealthLightListener {
    fun onHealthLightStatusRead(isSuccess: Boolean, status: EHealthLightStatus)

    fun onHealthLightStatusSetting(isSuccess: Boolean, status: EHealthLightStatus)

    fun onHealthLightStatusReport(status: EHealthLightStatus)
}
