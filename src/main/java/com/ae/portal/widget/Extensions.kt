/*
 * Holds extension helpers that share no state: suspending an OkHttp call until its callback fires,
 * formatting nullable doubles with truncation, logging and printing strings, and running an action
 * once or repeatedly in a coroutine scope.
 */
package com.ae.portal.widget

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.coroutines.suspendCoroutine

/**
 * Resumes with the response or throws the IOException from onFailure; suspendCoroutine ignores
 * cancellation, so this waits until OkHttp answers.
 */
suspend fun Call.await(): Response {
    return suspendCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(Result.success(response))
            }
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWith(Result.failure(e))
            }
        })
    }
}

/**
 * Null gives "0" for any length; lengths 0 to 6 set that many fraction digits, others fall back to
 * two. DOWN truncates toward zero, so 1234.567 with length 2 gives "1,234.56".
 */
fun Double?.toFormatStr(length: Int = 0, locale: Locale = Locale.US): String {

    return if(this != null) {
        val df = when(length) {
            0 -> {
                DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(locale))
            }
            1 -> {
                DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(locale))
            }
            2 -> {
                DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(locale))
            }
            3 -> {
                DecimalFormat("#,##0.000", DecimalFormatSymbols.getInstance(locale))
            }
            4 -> {
                DecimalFormat("#,##0.0000", DecimalFormatSymbols.getInstance(locale))
            }
            5 -> {
                DecimalFormat("#,##0.00000", DecimalFormatSymbols.getInstance(locale))
            }
            6 -> {
                DecimalFormat("#,##0.000000", DecimalFormatSymbols.getInstance(locale))
            }
            else -> {
                DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(locale))
            }
        }
        df.roundingMode = RoundingMode.DOWN
        df.format(this)?: "0"
    } else "0"
}

fun String.debugLog(): Int = Log.d("H5", this)

fun CoroutineScope.launchPeriodicAsync(
    delayMillis: Long = 0,
    repeatMillis: Long = 0,
    action: () -> Unit
) = this.async {
    // The Deferred yields no value; with repeatMillis above zero the loop runs until the scope is
    // cancelled, and each pause starts after action returns, so the period is action time plus
    // repeatMillis.
    delay(delayMillis)
    if (repeatMillis > 0) {
        while (isActive) {
            action()
            delay(repeatMillis)
        }
    } else {
        action()
    }
}

fun String.printThreadInfo() {
    println("[${Thread.currentThread().name}] $this")
}
