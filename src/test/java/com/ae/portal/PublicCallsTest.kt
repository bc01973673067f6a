/*
 * Exercises public helpers of the app under Robolectric: the custom dialog fragment, AES
 * encryption, the Android ID lookup, number formatting, periodic coroutines, the OkHttp await
 * extension, debug logging and the agent cookies. Each test builds its own objects, so no state
 * passes between tests. Where Android work is posted to the main looper, the test idles that
 * looper before it asserts.
 */
package com.ae.portal

import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.ae.common.AESCryptUtil
import com.ae.common.device.DeviceHelper
import com.ae.portal.view.CustomDialogFragment
import com.ae.portal.viewmodel.MainViewModel
import com.ae.portal.widget.await
import com.ae.portal.widget.debugLog
import com.ae.portal.widget.launchPeriodicAsync
import com.ae.portal.widget.toFormatStr
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {

    @Test
    fun customDialogShowsFullScreenOncePerTag() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val manager = controller.get().supportFragmentManager
        val views = mutableListOf<View>()
        val callback = object : CustomDialogFragment.CustomDialogCallback {
            override fun onGetView(view: View, dialogFragment: CustomDialogFragment) {
                views.add(view)
            }
        }
        // The callback records every view handed to onGetView, so the size of views counts how
        // many times a layout was actually delivered.
        val dialog = CustomDialogFragment.newInstance(android.R.layout.simple_list_item_1, callback)
        dialog.showNow(manager, "dialog")
        // Idling runs the dialog's posted work, so the view callback and window setup have
        // happened before the next step.
        shadowOf(getMainLooper()).idle()
        // A second instance is shown under the same tag, and the test expects it to add no view,
        // so views.size stays 1.
        CustomDialogFragment.newInstance(android.R.layout.simple_list_item_1, callback).showNow(manager, "dialog")
        shadowOf(getMainLooper()).idle()
        assertEquals(1, views.size)
        assertTrue(dialog.dialog!!.isShowing)
        // The dialog's flags field is expected to be copied onto the decor view's
        // systemUiVisibility.
        assertEquals(dialog.flags, dialog.dialog!!.window!!.decorView.systemUiVisibility)
        // After showing, FLAG_NOT_FOCUSABLE must be clear, so the window can take focus.
        assertEquals(0, dialog.dialog!!.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        controller.recreate() // the callback can't follow a recreated dialog: it closes
        shadowOf(getMainLooper()).idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun aesRoundTripNeedsTheSameKey() {
        val secret = AESCryptUtil.encrypt("advertising-id", "key-1")
        assertEquals("advertising-id", AESCryptUtil.decrypt(secret, "key-1"))
        // runCatching covers both outcomes of a wrong key, an exception (giving null) or garbage
        // text, and either one differs from the plaintext.
        assertNotEquals("advertising-id", runCatching { AESCryptUtil.decrypt(secret, "key-2") }.getOrNull())
    }

    @Test
    fun androidIdComesFromTheSettings() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", DeviceHelper().getDeviceAndroidId(context))
    }

    @Test
    fun toFormatStrTruncatesToItsLength() {
        // The expected strings show grouping commas and digits cut rather than rounded: 1234.567
        // gives 1,234 with no digits and 1,234.5 with one.
        assertEquals("1,234", 1234.567.toFormatStr())
        assertEquals("1,234.5", 1234.567.toFormatStr(1))
        assertEquals("1,234.56", 1234.567.toFormatStr(7))
        assertEquals("-0.000001", (-0.0000019).toFormatStr(6))
        // A null Double is expected to format as "0".
        assertEquals("0", (null as Double?).toFormatStr(2))
    }

    @Test
    fun launchPeriodicAsyncRunsOnceOrUntilCancelled() = runBlocking {
        var once = 0
        // With a single argument the block is expected to run exactly once, and await waits for it
        // to finish.
        launchPeriodicAsync(10) { once++ }.await()
        assertEquals(1, once)
        var runs = 0
        val job = launchPeriodicAsync(0, 10) { runs++ }
        // With a 10 ms spacing, 100 ms should allow several runs; the 50 ms after cancel must add
        // none, so seen equals runs.
        delay(100)
        job.cancel()
        val seen = runs
        delay(50)
        assertTrue(seen > 1)
        assertEquals(seen, runs)
    }

    @Test
    fun awaitGivesTheResponseOrTheFailure() = runBlocking {
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("ok")) }
        // A lambda builds a new Call on each use, because an OkHttp Call can be executed only
        // once.
        val call = { OkHttpClient().newCall(Request.Builder().url(server.url("/")).build()) }
        // use closes the response after its body is read.
        assertEquals("ok", call().await().use { it.body!!.string() })
        server.shutdown()
        // Once the server is shut down the connection fails, and await is expected to rethrow that
        // IOException instead of returning.
        assertTrue(runCatching { call().await() }.exceptionOrNull() is IOException)
    }

    @Test
    fun logsAndCookies() {
        "page loaded".debugLog()
        // ShadowLog captures Android log output, so the message must appear as the last entry
        // under tag "H5".
        assertEquals("page loaded", ShadowLog.getLogsForTag("H5").last().msg)
        // For agent "42" the cookie string is "app_agent=42; path=/".
        assertEquals("app_agent=42; path=/", MainViewModel().getRegisterAgentCookie("42"))
        assertEquals("app_ulagent=42; path=/", MainViewModel().getRegisterUAgentCookie("42"))
    }
}
