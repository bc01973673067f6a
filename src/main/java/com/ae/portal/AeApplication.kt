/*
 * Keeps the running application reachable from anywhere through a static reference that onCreate
 * sets, holds a token string and hashes the installed package file. instance() works only after
 * onCreate has run; before that, reading the lateinit field throws.
 */
package com.ae.portal

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.security.MessageDigest

@HiltAndroidApp(Application::class)
class AeApplication : Hilt_AeApplication() {

    private var token = ""

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    fun setToken(token: String) {
        this.token = token
    }

    /** SHA-256 of the installed package file, in hex. */
    fun getCheckSumNew(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the package in 8 KB chunks, so the whole file never sits in memory; read returns
        // -1 at the end, which ends the loop.
        File(applicationInfo.sourceDir).inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private lateinit var app: AeApplication

        fun instance(): AeApplication = app
    }
}
