package com.ae.portal

import android.os.Build
import java.io.File

object Utils {

    /** Deletes everything inside the folder and keeps the folder. */
    fun clearCacheFolder(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun getVersion(): String = BuildConfig.VERSION_NAME

    fun getDeviceModel(): String = Build.MODEL
}
