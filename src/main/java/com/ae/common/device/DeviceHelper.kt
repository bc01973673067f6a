package com.ae.common.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.ae.portal.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

class DeviceHelper @Inject constructor() {

    /** Key that the advertising ID is encrypted with before it leaves the device. */
    val encryptKey: String = BuildConfig.APPLICATION_ID

    @SuppressLint("HardwareIds")
    fun getDeviceAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    /**
     * The encrypted advertising ID, "" when there is none. Google Play services answers only off the
     * main thread, so the lookup runs on the IO dispatcher.
     */
    suspend fun getDeviceGAID(context: Context): String = withContext(Dispatchers.IO) {
        runCatching { getDeviceGAID2(context.applicationContext) }.getOrDefault("")
    }
}
