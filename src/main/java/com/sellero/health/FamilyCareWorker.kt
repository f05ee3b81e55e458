package com.sellero.health

import android.content.Context
import org.json.JSONObject

object FamilyCareWorker {
    /** The family status of the band at that address: its battery block (HBand.getFamilyStatus, HBandGuardianService). */
    fun buildStatus(context: Context, macAddress: String?, connected: Boolean): JSONObject =
        JSONObject().put("battery", DeviceBatteryReporter.INSTANCE.buildBatteryJson(context, macAddress, connected))
}
