/*
 * Polls one URL on the main scope every CHECK_INTERVAL_MILLIS with OkHttp. It reports HEALTHY for
 * a successful (2xx) answer, and UNHEALTHY for any other status or an I/O failure. The periodic
 * lambda reads the url field at each check, so setUrl takes effect on the next poll. start does
 * nothing while a job is active, and stop cancels the job so later results are not delivered.
 */
package com.ae.portal

import com.ae.portal.widget.await
import com.ae.portal.widget.launchPeriodicAsync
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Checks the site periodically and reports whether it answers. */
class PortalHealthyMonitor {

    enum class SiteStatus { HEALTHY, UNHEALTHY }

    private val client = OkHttpClient()
    private val scope = MainScope()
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
        // Prevents a second periodic job from running next to the first.
        if (checkJob?.isActive == true) return
        checkJob = scope.launchPeriodicAsync(CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS) { check(url) }
    }

    fun stop() {
        checkJob?.cancel()
        checkJob = null
    }

    private fun check(url: String) = scope.launch {
        val status = try {
            client.newCall(Request.Builder().url(url).build()).await().use { response ->
                if (response.isSuccessful) SiteStatus.HEALTHY else SiteStatus.UNHEALTHY
            }
        } catch (e: IOException) {
            SiteStatus.UNHEALTHY
        }
        // A result that comes back after stop() has set checkJob to null is dropped instead of
        // reported.
        if (checkJob != null) listener?.invoke(status)
    }

    companion object {
        const val CHECK_INTERVAL_MILLIS = 60_000L
    }
}
