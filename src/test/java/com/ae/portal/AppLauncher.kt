package com.ae.portal

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ae.portal.view.LandingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: opens the launcher as a user does, under Robolectric, and prints the
 * screen that the app ends on. Not part of the test run (surefire picks *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val retry = landing.findViewById<Button>(R.id.landing_retry)
        waitUntil(60_000) { landing.isFinishing || retry.visibility == View.VISIBLE }
        val next = shadowOf(landing).nextStartedActivity
        if (next == null) {
            println("SCREEN: LandingActivity: " + landing.findViewById<TextView>(R.id.landing_message).text)
            return
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("SCREEN: MainActivity, home URL: " + shadowOf(main.binding.webview).lastLoadedUrl)
    }
}
