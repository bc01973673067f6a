package com.ae.common.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.ae.common.AESCryptUtil
import com.ae.portal.BuildConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

class DeviceHelper @Inject constructor() {

    /** Key that the advertising ID is encrypted with before it leaves the device. */
    private val encryptKey: String = BuildConfig.APPLICATION_ID

    @SuppressLint("HardwareIds")
    fun getDeviceAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    /**
     * The encrypted advertising ID, "" when there is none. Google Play services answers only off the
     * main thread, so the lookup runs on the IO dispatcher.
     */
    suspend fun getDeviceGAID(context: Context): String = withContext(Dispatchers.IO) {
        runCatching { getEncryptedGAID(context.applicationContext) }.getOrDefault("")
    }

    private fun getEncryptedGAID(appContext: Context): String {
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
}
