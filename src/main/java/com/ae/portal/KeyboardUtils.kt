/*
 * Detects the soft keyboard on every global layout pass by comparing the root view's full height
 * with the visible window frame. It calls back only when the shown state flips. Each registration
 * is kept as a view and listener pair, so removeAllKeyboardToggleListeners can detach every one of
 * them. The list keeps each root view until that call.
 */
package com.ae.portal

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/** Tells when the soft keyboard shows or hides, from the visible height of the activity's root. */
object KeyboardUtils {

    private const val KEYBOARD_MIN_HEIGHT_DP = 200

    private val listeners = mutableListOf<Pair<View, ViewTreeObserver.OnGlobalLayoutListener>>()

    fun addKeyboardToggleListener(activity: Activity, listener: (isShown: Boolean) -> Unit) {
        val root = activity.findViewById<View>(android.R.id.content)
        // Starts as null, so the first layout pass always reports, whether it finds the keyboard
        // shown or hidden.
        var wasShown: Boolean? = null
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            val hidden = root.rootView.height - visible.height()
            // The threshold is 200 dp converted to pixels. At density 2.0, more than 400 hidden
            // pixels counts as a shown keyboard.
            val isShown = hidden > KEYBOARD_MIN_HEIGHT_DP * root.resources.displayMetrics.density
            if (isShown != wasShown) {
                wasShown = isShown
                listener(isShown)
            }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        listeners.add(root to layoutListener)
    }

    fun removeAllKeyboardToggleListeners() {
        listeners.forEach { (view, listener) -> view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        listeners.clear()
    }
}
