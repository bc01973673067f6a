package com.ae.portal

import android.os.Handler
import android.os.Looper
import com.ae.portal.widget.launchPeriodicAsync
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Checks the site periodically and reports whether it answers. */
class PortalHealthyMonitor {

    enum class SiteStatus { HEALTHY, UNHEALTHY }

    private val client = OkHttpClient()
    private val scope = MainScope()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ((SiteStatus) -> Unit)? = null
    private var url = ""
    private var checkJob: Deferred<Unit>? = null

    /** The listener is called on the main thread. */
    fun setListener(listener: (status: SiteStatus) -> Unit) {
        this.listener = listener
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun start() {
        if (checkJob?.isActive == true) return
        checkJob = scope.launchPeriodicAsync(CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS) { check(url) }
    }

    fun stop() {
        checkJob?.cancel()
        checkJob = null
    }

    private fun check(url: String) {
        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val status = if (response.isSuccessful) SiteStatus.HEALTHY else SiteStatus.UNHEALTHY
                response.close()
                report(status)
            }

            override fun onFailure(call: Call, e: IOException) {
                report(SiteStatus.UNHEALTHY)
            }
        })
    }

    private fun report(status: SiteStatus) {
        mainHandler.post {
            if (checkJob != null) listener?.invoke(status)
        }
    }

    companion object {
        const val CHECK_INTERVAL_MILLIS = 60_000L
    }
}
