package com.ae.common.device

import android.content.Context
import com.ae.common.AESCryptUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal fun DeviceHelper.getDeviceGAID2(appContext: Context): String {
    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
    return if (adInfo.isLimitAdTrackingEnabled) {
        ""
    } else {
        (adInfo.id ?: "").takeUnless {
            it == "00000000-0000-0000-0000-000000000000"
        }?.let { id ->
            AESCryptUtil.encrypt(id, encryptKey)
        }.orEmpty()
    }
}
