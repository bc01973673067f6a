/*
 * Posts work to the main thread through one Handler. destroy removes every callback and message
 * still queued on that handler, and leaves other handlers untouched.
 */
package com.ae.portal.common.threadmanager

import android.os.Handler
import android.os.Looper

class ThreadManager {

    private val uiHandler = Handler(Looper.getMainLooper())

    fun postToUIThread(runnable: Runnable) {
        uiHandler.post(runnable)
    }

    /** Drops whatever is still queued. */
    fun destroy() {
        uiHandler.removeCallbacksAndMessages(null)
    }
}
