/*
 * Drives LandingActivity against a MockWebServer: the config host list comes from a system
 * property, the served config lists the lines to probe, and the test checks which line
 * MainActivity loads, or which message appears on failure. serve sets up the responses, and land
 * starts the activity and waits until it either finishes or shows its retry button.
 */
package com.ae.portal.view

import android.view.View
import android.widget.TextView
import com.ae.portal.MainActivity
import com.ae.portal.R
import com.ae.portal.waitUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own server and
     * port.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        // The property is process-wide, so clearing it keeps one test's hosts from leaking into
        // the next.
        System.clearProperty(LandingActivity.CONFIG_HOSTS_PROPERTY)
    }

    /** Serves the config with these lines; /slow/ lines answer late and /down/ lines with 500. */
    private fun serve(vararg lines: String) {
        // For lines a and b this yields "dispatch_domain": ["a", "b"], since joinToString
        // separates with ", ".
        val config = """{"dispatch_domain": [${lines.joinToString { "\"$it\"" }}], "check_url_path": "ping?t="}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/v33vnd/config.json" -> MockResponse().setBody(config)
                // Delaying the headers by 300 ms makes the /slow/ line lose the race against
                // /fast/.
                request.path!!.startsWith("/slow/") -> MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
                request.path!!.startsWith("/down/") -> MockResponse().setResponseCode(500)
                else -> MockResponse()
            }
        }
    }

    private fun land(hosts: String): LandingActivity {
        System.setProperty(LandingActivity.CONFIG_HOSTS_PROPERTY, hosts)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // The Boolean result is ignored; the callers' assertions reveal a timeout.
        waitUntil { landing.isFinishing || landing.findViewById<View>(R.id.landing_retry).visibility == View.VISIBLE }
        return landing
    }

    private fun LandingActivity.message() = findViewById<TextView>(R.id.landing_message).text.toString()

    @Test
    fun startOpensMainActivityOnTheFastestLine() {
        // Of the four lines, only /fast/ answers both promptly and successfully, so it is the one
        // expected to win.
        serve(server.url("/slow/").toString(), "http://127.0.0.2:9/", server.url("/down/").toString(),
                server.url("/fast/").toString())
        // nothing listens on the first config host: the download fails over to the next
        val landing = land("http://127.0.0.2:${server.port}/,${server.url("/")}")
        // The Intent that LandingActivity started is fed into a real MainActivity so the URL its
        // WebView loads can be checked.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        assertEquals(server.url("/fast/").toString(), shadowOf(main.binding.webview).lastLoadedUrl)
    }

    @Test
    fun unreachableConfigOrLinesAreReported() {
        // With no host answering, the config cannot be fetched, so the activity stays open with
        // its failure message.
        val noConfig = land("http://127.0.0.2:9/")
        assertEquals(noConfig.getString(R.string.landing_config_failed), noConfig.message())
        assertFalse(noConfig.isFinishing)

        serve("http://127.0.0.2:9/")
        val noLine = land(server.url("/").toString())
        assertEquals(noLine.getString(R.string.landing_lines_failed), noLine.message())

        // Replacing the dispatcher before the click means the retry finds a working line, and the
        // activity is expected to finish.
        serve(server.url("/fast/").toString())
        noLine.findViewById<View>(R.id.landing_retry).performClick()
        assertTrue(waitUntil { noLine.isFinishing })
    }
}
