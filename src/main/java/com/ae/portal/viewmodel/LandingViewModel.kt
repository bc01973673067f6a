/*
 * Does the launcher's network work with one OkHttp client. The config download walks the
 * provider's hosts until one returns a JSON object. The line check requests every line in parallel
 * and times each answer. Both turn failures into a value, null or -1, instead of throwing, so the
 * caller decides what to show.
 */
package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel
import com.ae.network.urlprovider.BaseUrlProvider
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.widget.await
import com.ae.portal.widget.debugLog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class LandingViewModel : ViewModel() {

    private val client = OkHttpClient()

    /**
     * Downloads the config from the provider's base URL, moving on to the next host when one fails.
     * Null when no host gave a config.
     */
    suspend fun downloadConfig(provider: BaseUrlProvider): JsonObject? = withContext(Dispatchers.IO) {
        var config: JsonObject?
        do {
            // Uses the provider's current base URL. changeToNext moves it to the next host and
            // returns false once no host is left, which ends the loop with config still null.
            val url = provider.baseUrl + CONFIG_FILE
            config = try {
                client.newCall(Request.Builder().url(url).build()).await().use { response ->
                    if (response.isSuccessful) {
                        // A body that does not parse, or is not a JSON object, throws here. The
                        // catch below turns that into a failure for this host.
                        JsonParser.parseString(response.body!!.string()).asJsonObject
                    } else {
                        "config $url: HTTP ${response.code}".debugLog()
                        null
                    }
                }
            } catch (e: Exception) {
                "config $url: $e".debugLog()
                null
            }
        } while (config == null && provider.changeToNext())
        config
    }

    /** Requests every line's check URL at once: one AutoLineData per line, speed -1 when it failed. */
    suspend fun getAutoLinesInfo(domains: List<String>, checkPath: String): List<AutoLineData> = coroutineScope {
        // Copies the list first, so changes to the shared dispatch list during the round do not
        // affect it. displayName is the 1-based position: the second line is "2". awaitAll keeps
        // the order of the input list.
        domains.toList().mapIndexed { index, domain ->
            async { AutoLineData(domain, measure(domain + checkPath), "${index + 1}") }
        }.awaitAll()
    }

    /**
     * Measures the elapsed wall-clock milliseconds from before the call until the response is in
     * hand. A non-2xx answer counts as failed (-1), the same as an exception.
     */
    private suspend fun measure(url: String): Long {
        val start = System.currentTimeMillis()
        return try {
            client.newCall(Request.Builder().url(url).build()).await().use { response ->
                if (response.isSuccessful) System.currentTimeMillis() - start else -1L
            }
        } catch (e: Exception) {
            "line $url: $e".debugLog()
            -1L
        }
    }

    companion object {
        const val CONFIG_FILE = "config.json"
    }
}
