package com.ae.portal

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while OkHttp answers on its own threads. */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}
