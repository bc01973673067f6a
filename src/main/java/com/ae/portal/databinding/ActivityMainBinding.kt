/*
 * Inflates activity_main without a parent and looks up the four views that MainActivity and its
 * tests use. It keeps them as fields next to the root.
 */
package com.ae.portal.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.ae.portal.DraggableImageView
import com.ae.portal.R

/** View binding of res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(
    val rootView: View,
    val webviewHost: FrameLayout,
    val webview: WebView,
    val imgDrag: DraggableImageView,
    val statusText: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Because the parent is null, the root element's layout_ attributes are not applied
            // here, and the caller must pass rootView to setContentView.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webview_host),
                root.findViewById(R.id.webview),
                root.findViewById(R.id.img_drag),
                root.findViewById(R.id.status_text)
            )
        }
    }
}
