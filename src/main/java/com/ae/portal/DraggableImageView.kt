/*
 * Moves the floating button with the finger by adding each move's screen-coordinate change to the
 * view's translation. The touch positions live in companion fields, so every instance shares them
 * and code outside the view can read them.
 */
package com.ae.portal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.utils.widget.ImageFilterView

/** The floating button: it follows the finger. */
class DraggableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageFilterView(context, attrs, defStyleAttr) {

    /**
     * Always returns true, so the view keeps getting the rest of the gesture after ACTION_DOWN.
     * DOWN resets lastX and lastY, so a new drag never jumps by the distance of the previous one.
     * For example, a down at raw x 5 followed by a move to 205 adds 200 to translationX.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                beginX = event.rawX
                beginY = event.rawY
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                translationX += event.rawX - lastX
                translationY += event.rawY - lastY
                lastX = event.rawX
                lastY = event.rawY
            }
        }
        return true
    }

    companion object {
        /** Where the touch began, in screen coordinates. */
        var beginX = 0f
        var beginY = 0f

        /** Where the finger is now. */
        var lastX = 0f
        var lastY = 0f
    }
}
