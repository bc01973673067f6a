/*
 * Drives MainActivity under Robolectric against a MockWebServer that answers 500 for paths
 * starting with /down and 200 for every other path. Each test first calls launch, which fills
 * AppConfig and AppRepo the way the launcher does and builds the activity. It then acts through
 * the floating button's menu dialog, the WebView's shadow clients or the activity lifecycle.
 * Checks and downloads finish off the main thread, so many assertions poll with waitUntil. Touches
 * idle the main looper so that posted work runs.
 */
package com.ae.portal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.os.Bundle
import android.os.Handler
import android.os.Looper.getMainLooper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.ae.portal.widget.AutoLineAdapter
import com.android.internal.view.menu.ContextMenuBuilder
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test class instance for every test, so each test gets its own server, and
     * tearDown shuts that server down.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if (request.path!!.startsWith("/down")) 500 else 200)
        }
    }
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, so after launch is called a second time in one test they read the new
     * controller.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.binding.webview)

    @After
    fun tearDown() = server.shutdown()

    /** MainActivity as the launcher leaves it, after a config with or without function_menu. */
    private fun launch(withMenu: Boolean = true, home: String = "/line1/") {
        // This raw-string fragment begins with its own quote and ends with a comma. Leaving it out
        // of the config below still gives valid JSON, and it drops demo_game together with
        // function_menu.
        val menu = """"function_menu": [{"type": "home"}, {"type": "chooseline"}, {"type": "openbrowser"},
            {"type": "logs"}, {"type": "cache"}], "demo_game": [{"lanuchUrl": "${server.url("/demo")}"}],"""
        val config = JsonParser.parseString("""{ ${if (withMenu) menu else ""} "show_info": true,
            "dispatch_domain": ["${server.url("/line1/")}", "${server.url("/line2/")}", "http://127.0.0.2:9/"],
            "check_url_path": "ping?t=" }""").asJsonObject
        AppConfig.getInstance().setConfig(config)
        AppRepo.load(config)
        // Sets the home URL as the launcher would. /line1/ is healthy, and /down/ makes every
        // health check fail.
        AppRepo.setDomainUrl(server.url(home).toString())
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // like after a real launch.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun touch(x: Float, toX: Float, holdMillis: Long = 0) {
        val button = activity.binding.imgDrag
        // Sends down at x, move to toX and up at toX. Equal values make a tap, and different
        // values make a drag of toX minus x.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, x, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toX, 0))
        // Waits between move and up for real time, not looper time. The long-hold test needs more
        // than five seconds here.
        if (holdMillis > 0) Thread.sleep(holdMillis)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toX, 0))
        // Runs whatever the touch posted to the main looper, such as opening the menu dialog.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Null when no dialog has been shown yet in this test.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun menuItems(): List<String> {
        // A tap with no movement opens the floating menu dialog.
        touch(5f, 5f)
        val adapter = dialog()!!.listView.adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun choose(item: String) {
        val index = menuItems().indexOf(item)
        // Looks up the entry's position by its label, then clicks that row.
        dialog()!!.listView.performItemClick(null, index, 0)
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Recognises the line picker by its AutoLineAdapter. It polls, because the picker appears only
     * after the lines have been measured.
     */
    private fun waitForPicker() = waitUntil { dialog()?.listView?.adapter is AutoLineAdapter }

    @Test
    fun menuFollowsTheConfig() {
        launch()
        // With the full config, the menu starts with AELIVETEST and then lists the five
        // function_menu entries in config order. Without function_menu and demo_game, only Home is
        // left.
        assertEquals(listOf("AELIVETEST", "Home", "Choose connection", "Open in browser", "Logs", "Clear cache"), menuItems())
        launch(withMenu = false)
        assertEquals(listOf("Home"), menuItems())
    }

    @Test
    fun menuEntriesDoWhatTheySay() {
        launch()
        // Loading another page first shows that the Home entry really reloaded the home URL.
        activity.binding.webview.loadUrl("about:blank")
        choose("Home")
        assertEquals(server.url("/line1/").toString(), webView.lastLoadedUrl)
        choose("AELIVETEST")
        // AELIVETEST loads the lanuchUrl of the demo_game entry.
        assertEquals(server.url("/demo").toString(), webView.lastLoadedUrl)
        choose("Open in browser")
        // Open in browser hands the home URL to another app, not the demo page that is shown now.
        assertEquals(Uri.parse(server.url("/line1/").toString()), shadowOf(activity).nextStartedActivity.data)
        choose("Logs")
        // The log text appears after a delay, so the test polls for it. EcStatus is false because
        // this config has no use_ec_resource.
        assertTrue(waitUntil { dialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("[EcStatus]:false") == true })
        choose("Clear cache")
        assertTrue(webView.wasClearCacheCalled())
        // Clear cache wipes the WebView cache and empties the dispatch list, so the launcher has
        // to fetch the lines again.
        assertTrue(AppRepo.dispatchDomainList.isEmpty())
        assertTrue(waitUntil { activity.isFinishing })
        // The activity finishes and starts the launcher again.
        assertEquals(LandingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickedLineBecomesHome() {
        launch()
        choose("Choose connection")
        assertTrue(waitForPicker())
        val first = dialog()
        // The positive button measures the lines again and shows a new picker in place of the
        // first one.
        first!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // re-profile
        assertTrue(waitUntil { dialog() !== first && dialog()?.listView?.adapter is AutoLineAdapter })
        // Three lines are configured but only two rows appear; the line on port 9 is not listed.
        assertEquals(2, dialog()!!.listView.adapter.count)
        // Row 1 is the second line, and picking it loads that line as the page.
        dialog()!!.listView.performItemClick(null, 1, 1)
        assertEquals(server.url("/line2/").toString(), webView.lastLoadedUrl)
    }

    @Test
    fun dragMovesTheButtonAndLongHoldShowsInfo() {
        launch()
        val start = activity.binding.imgDrag.translationX
        // A 200-pixel drag moves the button by the same 200 pixels and opens no dialog.
        touch(5f, 205f)
        assertEquals(start + 200f, activity.binding.imgDrag.translationX, 0.1f)
        assertNull(dialog())
        // Holding still for more than five seconds opens the info dialog. It uses the picker's
        // adapter and shows a RegistrationId title.
        touch(5f, 5f, holdMillis = 5100)
        assertTrue(waitForPicker())
        val title = arrayListOf<View>()
        dialog()!!.window!!.decorView.findViewsWithText(title, "RegistrationId", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, title.size)
    }

    @Test
    fun popUpWindowIsStackedAndPopped() {
        launch()
        // Imitates the page opening a new window. The chrome client accepts it and adds a second
        // WebView to the host.
        val transport = activity.binding.webview.WebViewTransport()
        val message = Message.obtain(Handler(getMainLooper()), 0, transport)
        assertTrue(webView.webChromeClient.onCreateWindow(activity.binding.webview, false, true, message))
        assertEquals(2, activity.binding.webviewHost.childCount)
        // The first back press closes the pop-up and resets the orientation to sensor portrait.
        // Only once no pop-up is left does back navigate the main WebView.
        activity.onBackPressed()
        assertEquals(1, activity.binding.webviewHost.childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
    }

    @Test
    fun downloadsAreSavedOrHandedOn() {
        launch()
        webView.downloadListener.onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2)
        val saved = shadowOf(activity).nextStartedActivity
        assertEquals("text/*", saved.type)
        assertEquals("content", saved.data!!.scheme)
        assertEquals("hi", activity.contentResolver.openInputStream(saved.data!!)!!.reader().readText())
        // A data URL without base64 is percent-decoded, so %20 becomes a space in the saved file.
        webView.downloadListener.onDownloadStart("data:text/plain,hi%20there", "", "", "text/plain", 8)
        val plain = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("hi there", activity.contentResolver.openInputStream(plain)!!.reader().readText())
        // Any URL that is not a data URL is handed to another app unchanged.
        webView.downloadListener.onDownloadStart("http://files.test/a.zip", "", "", "application/zip", 1)
        assertEquals("http://files.test/a.zip", shadowOf(activity).nextStartedActivity.dataString)
        // With activity checking on, no app can view the file, so starting the viewer fails. The
        // download call must still return without crashing the page.
        shadowOf(activity.application).checkActivities(true) // no viewer: the page stays
        webView.downloadListener.onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2)
    }

    @Test
    fun longPressedImageIsOpened() {
        launch()
        // Sends one image URL and one unusable value through the same context menu action, id 1.
        for (url in listOf("http://img.test/a.png", "no url")) {
            webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url))
            val menu = ContextMenuBuilder(activity)
            activity.onCreateContextMenu(menu, activity.binding.webview, null)
            menu.performIdentifierAction(1, 0)
        }
        // Only the real URL started an activity.
        assertEquals("http://img.test/a.png", shadowOf(activity).nextStartedActivity.dataString)
        // The unusable value ends in the error toast instead.
        assertEquals("Sorry.. Something Went Wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedFileGoesBackToThePage() {
        launch()
        val picked = mutableListOf<List<Uri>?>()
        // Runs one picked file and one cancelled pick. The page's callback gets the list of URIs,
        // then null.
        for (result in listOf(Intent().setData(Uri.parse("content://files/1")), null)) {
            webView.webChromeClient.onShowFileChooser(activity.binding.webview, { picked.add(it?.toList()) }, null)
            val request = shadowOf(activity).nextStartedActivityForResult
            // The result goes back to the same request that the file chooser started.
            shadowOf(activity).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(listOf(Uri.parse("content://files/1")), null), picked)
    }

    @Test
    fun siteHealthIsCheckedWhileInFront() {
        launch(home = "/line1/")
        // After 61 seconds of looper time, one health request has reached the server. A 200 answer
        // does not clear the cache.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(waitUntil { server.requestCount == 1 })
        assertFalse(waitUntil(500) { webView.wasClearCacheCalled() })
        // Pausing and stopping stops the monitor, so five more minutes bring no further request.
        controller.pause().stop()
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertFalse(waitUntil(500) { server.requestCount > 1 })

        // For the second launch, /down/ answers 500. The site counts as unhealthy, so the cache is
        // cleared and the home URL is loaded again.
        launch(home = "/down/")
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(waitUntil { webView.wasClearCacheCalled() })
        assertEquals(server.url("/down/").toString(), webView.lastLoadedUrl)
    }

    @Test
    fun externalLinkOpensOutsideAndDepositPageLoadsOnReturn() {
        launch()
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = webView.webViewClient
        // An http(s) URL stays in the WebView, while the weixin: link is handed to another app and
        // remembered.
        assertFalse(client.shouldOverrideUrlLoading(activity.binding.webview, request("https://site.test/")))
        assertTrue(client.shouldOverrideUrlLoading(activity.binding.webview, request("weixin://pay")))
        assertEquals("weixin://pay", shadowOf(activity).nextStartedActivity.dataString)
        // Coming back to the activity after the external link loads the deposit page under the
        // home URL.
        controller.pause().resume()
        val deposit = server.url("/line1/finan-history/deposit").toString()
        assertEquals(deposit, webView.lastLoadedUrl)
        // Once the deposit page finishes loading, the remembered link is cleared, so the next
        // resume leaves the current page alone.
        client.onPageFinished(activity.binding.webview, deposit)
        activity.binding.webview.loadUrl("about:blank")
        controller.pause().resume()
        assertEquals("about:blank", webView.lastLoadedUrl)
    }

    @Test
    fun followsKeyboardOrientationProgressAndLifecycle() {
        launch()
        val decor = activity.window.decorView
        // Making the decor 1000 pixels taller than its frame and then shorter again imitates the
        // keyboard showing and then hiding. Once it hides, the low-profile UI flag is set again.
        decor.layout(0, 0, decor.width, decor.height + 1000)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        decor.systemUiVisibility = 0
        decor.layout(0, 0, decor.width, decor.height - 1000)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LOW_PROFILE)

        // Turning to landscape runs the script that sets the body height from innerHeight.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertTrue(webView.lastEvaluatedJavascript.contains("innerHeight"))

        // Progress 100 hides the status text. The update is posted, so the looper is idled before
        // the check.
        webView.webChromeClient.onProgressChanged(activity.binding.webview, 100)
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, activity.binding.statusText.visibility)

        // Two history entries make back possible, and they must survive saving the state,
        // destroying the activity and restoring it.
        webView.pushEntryToHistory(server.url("/line1/").toString())
        webView.pushEntryToHistory(server.url("/line1/page").toString())
        val state = Bundle()
        controller.pause().stop().saveInstanceState(state).destroy()
        assertTrue(webView.wasDestroyCalled())
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertTrue(restored.binding.webview.canGoBack())
        // After the destroy, AppConfig no longer holds the demo games that launch put there.
        assertTrue(AppConfig.getInstance().getDemoGameList().isEmpty())
    }
}
