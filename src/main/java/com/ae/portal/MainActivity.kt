/*
 * Hosts a web portal in a main WebView and stacks extra WebViews on top of it inside webviewHost
 * whenever a page opens a new window, so the back key and the floating button remove the top one
 * before going back in history or opening a menu. The homeUrl setter is the central path for
 * switching sites: it refreshes the agent cookie, loads the page and restarts the health monitor,
 * whose UNHEALTHY report clears and reloads the main view. Lifecycle callbacks resume and pause
 * only the topmost WebView, tracked in blankWebView, and orientation follows the system
 * auto-rotate setting only while rotation is unlocked. A draggable button opens a menu built from
 * the function menu list, or after a long press a line picker fed by the line profiler. Downloads
 * of data: URLs are written to the public Downloads folder and opened in a viewer, while other
 * downloads and external links are handed to other apps.
 */
package com.ae.portal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ae.common.device.DeviceHelper
import com.ae.portal.common.adjust.AdjustHelper
import com.ae.portal.common.jpush.JPushHelper
import com.ae.portal.common.threadmanager.ThreadManager
import com.ae.portal.databinding.ActivityMainBinding
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.ae.portal.viewmodel.LandingViewModel
import com.ae.portal.viewmodel.MainViewModel
import com.ae.portal.widget.AutoLineAdapter
import com.google.gson.JsonObject
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlin.math.absoluteValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("SetJavaScriptEnabled")
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Tag for every Log call in this class.
     */
    private val TAG = "MainActivity"

    /**
     * Runs the floating menu actions on the UI thread; destroyed in onDestroy.
     */
    private val threadManager = ThreadManager()

    /**
     * Created on first use; supplies the cookie strings that setUAgentCookie writes for homeUrl.
     */
    private val viewModel: MainViewModel by lazy {
        ViewModelProvider(this).get(MainViewModel::class.java)
    }

    /**
     * Used only by startLineProfiler to measure the dispatch domains.
     */
    private val landingViewModel: LandingViewModel by lazy {
        ViewModelProvider(this).get(LandingViewModel::class.java)
    }

    /**
     * Inflated on first access, which may come from the homeUrl setter as well as onCreate;
     * setContentView attaches its rootView.
     */
    internal val binding: ActivityMainBinding by lazy {
        ActivityMainBinding.inflate(LayoutInflater.from(this))
    }
    private var enterBackgroundTime = 0L

    /**
     * Injected by Hilt inside super.onCreate, so it must not be read before that call.
     */
    @Inject
    lateinit var deviceHelper: DeviceHelper

    /**
     * Set in onCreate and used for toasts and dialog views; showHomeConnectionPicker dereferences
     * it with !!, so the picker must not be built before onCreate.
     */
    private var mContext: Context? = null

    /**
     * Holds the WebView's pending file request between onShowFileChooser and onActivityResult.
     */
    private var mOpenFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that onActivityResult matches to recognise the file chooser result.
     */
    private val FILECHOOSER_RESULTCODE = 1001
    /**
     * showLoading only makes the status text visible when this is true.
     */
    private var mToggleUrl = false
    /**
     * True when the last press on the floating button lasted more than 5000 ms.
     */
    private var isShowDebug = false
    private var isNeedToUseBestUrl = false

    /**
     * Removing all cookies and then flushing makes the removal reach persistent storage rather
     * than only the in-memory store.
     */
    private fun cleanCookie() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * Expects a data: URL with a '/' followed by ';' or ','. For "data:image/png;base64,AAAA" the
     * extension is "png" (between the first '/' and the first ';' or ',') and the file is
     * "<millis>.png" in Downloads. These substring calls run before the try, so a URL without
     * those characters throws out of this method. The returned path is produced whether or not the
     * write succeeded.
     */
    private fun createAndSaveFileFromBase64Url(url: String): String {
        val filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val filetype = url.substring(url.indexOf("/") + 1, url.indexOfAny(charArrayOf(';', ',')))
        val filename = System.currentTimeMillis().toString() + "." + filetype
        val myFile = File(filePath, filename)

        try {
            // The extension comes from the URL, so a value containing separators could resolve
            // outside Downloads; such a file is never written and the method returns early.
            if (!myFile.canonicalPath.startsWith(filePath.canonicalPath + File.separator)) {
                return myFile.toString()
            }
            // Creates the Downloads folder if it is missing, before the FileProvider URI is built
            // and the file is written.
            if (!filePath.exists()) {
                filePath.mkdirs()
            }
            // Builds a content URI under the "<package>.provider" authority; FileProvider throws
            // IllegalArgumentException if the file is not under one of its configured paths, and
            // that exception is not caught here.
            val fileUri = FileProvider.getUriForFile(this, applicationContext.packageName.toString() + ".provider", myFile)
            val imageDataBytes = url.substring(url.indexOf(",") + 1)
            // Only a header ending in ";base64" is Base64-decoded; otherwise the payload is
            // percent-decoded and its characters encoded as UTF-8, so
            // "data:text/plain,hello%20world" writes "hello world".
            val imageByteArray = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(imageDataBytes, Base64.DEFAULT) else Uri.decode(imageDataBytes).toByteArray()
            FileOutputStream(myFile).use { it.write(imageByteArray) }
            // Registers the new file with the media scanner so gallery and file apps can list it.
            MediaScannerConnection.scanFile(this, arrayOf(myFile.toString()),
                    null, null)
            val type = url.substring(url.indexOf(":") + 1, url.indexOf("/"))
            val intent = Intent()
            // The grant flags let whichever app handles the intent open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(fileUri, "$type/*")
            startActivity(intent, null)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "createAndSaveFileFromBase64Url", e)
        } catch (e: IOException) {
            // On a "Permission denied" write failure storage permissions are requested with code
            // 1, which onRequestPermissionsResult answers with a toast; the download itself is not
            // retried.
            val message = e.message!!
            if (message.contains("Permission denied")) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }

        return myFile.toString()
    }

    /**
     * Used for popups and, in onDestroy, the main view; any exception is logged so teardown of the
     * caller continues, and removing the view from its parent is the caller's job.
     */
    private fun destroyWebView(webView: WebView) {
        try {
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroyDrawingCache()
            webView.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "destroyWebview", e)
        }
    }

    /**
     * Scans webviewHost from the last child, the one drawn on top, down to the first and returns
     * the first WebView found, or null when there is none.
     */
    private fun getTopWebView(): WebView? {
        if (binding.webviewHost.childCount == 0) {
            return null
        }
        for (i in binding.webviewHost.childCount - 1 downTo 0) {
            val child = binding.webviewHost.getChildAt(i)
            if (child is WebView) {
                return child
            }
        }
        return null
    }

    /**
     * Parallel to the menu labels built in onClickFloatingButton: label i runs action i, so every
     * label add must be paired with exactly one action add in the same order. Rebuilt on every
     * menu open.
     */
    private val floatingActions = arrayListOf<Runnable>()

    /**
     * While a popup WebView is stacked above the main one, the button only closes it, matching the
     * close icon set in onCreateWindow; otherwise the menu is built and shown.
     */
    private fun onClickFloatingButton() {
        if (popTopWebView()) {
            return
        }

        floatingActions.clear()
        val items = arrayListOf<CharSequence>()

        // demo game entry
        val list = AppConfig.getInstance().getDemoGameList()
        // The demo entry, when present, always comes first in the menu.
        if (list.isNotEmpty()) {
            items.add("AELIVETEST")
            floatingActions.add {
                // Re-reads the list when tapped and loads the first entry's "lanuchUrl" value into
                // the main WebView; the first element must be a JsonObject.
                val demoGame = AppConfig.getInstance().getDemoGameList()[0] as JsonObject
                binding.webview.loadUrl(demoGame.get("lanuchUrl").asString)
            }
        }

        // 從function_menu下載的功能表
        if (AppRepo.functionMenuList.isEmpty()) {
            // With no downloaded function menu, the only entry is Home.
            val buttonHome = getString(R.string.home)
            items.add(buttonHome)
            floatingActions.add {
                // With no home URL the landing screen is brought up (SINGLE_TOP reuses it if
                // already on top); otherwise the home page is reloaded.
                if (TextUtils.isEmpty(homeUrl)) {
                    val launchIntent: Intent = Intent(this, LandingActivity::class.java)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(launchIntent)
                } else {
                    // Assigning homeUrl to itself runs the private setter, which re-sets the agent
                    // cookie, reloads the page and restarts the health monitor.
                    homeUrl = homeUrl
                    showLoading(homeUrl)
                }
                binding.webview.clearHistory()
            }
        } else {
            // Entries appear in list order; an entry whose type matches none of the branches adds
            // neither a label nor an action.
            for (data in AppRepo.functionMenuList) {
                when (data.type) {
                    // 重新撈取最新線路
                    "chooseline" -> {
                        // The line chooser is offered only when there are dispatch domains to
                        // choose from.
                        if (AppRepo.dispatchDomainList.isNotEmpty()) {
                            val buttonChoose = getString(R.string.choose_connection)
                            items.add(buttonChoose)
                            floatingActions.add {
                                // launchWhenResumed keeps the coroutine suspended until the
                                // activity is resumed.
                                lifecycleScope.launchWhenResumed {
                                    chooseLineCoroutine(this@MainActivity)
                                }
                            }
                        }
                    }
                    // 首頁
                    "home" -> {
                        val buttonHome = getString(R.string.home)
                        items.add(buttonHome)
                        floatingActions.add {
                            if (TextUtils.isEmpty(homeUrl)) {
                                val launchIntent: Intent = Intent(this, LandingActivity::class.java)
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(launchIntent)
                            } else {
                                homeUrl = homeUrl
                                showLoading(homeUrl)
                            }
                            binding.webview.clearHistory()
                        }
                    }
                    // 用外部瀏覽器打開
                    "openbrowser" -> {
                        // The entry's own URL wins, then homeUrl; with both empty no entry is
                        // added. The URL is captured when the menu is built, not when it is
                        // tapped.
                        var url = ""
                        val tempUrl = data.url
                        if (tempUrl != null && tempUrl.isNotEmpty()) {
                            url = tempUrl
                        } else if (!TextUtils.isEmpty(homeUrl)) {
                            url = homeUrl
                        }
                        if (url.isNotEmpty()) {
                            val buttonBrowser = getString(R.string.open_in_browser)
                            items.add(buttonBrowser)
                            floatingActions.add {
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    val message = e.message!!
                                    showError("Error", message)
                                }
                            }
                        }
                    }
                    // debug訊息
                    "logs" -> {
                        // Shows a dialog with the checksum, EC resource status and build number.
                        val buttonLogs = this.getString(R.string.logs)
                        items.add(buttonLogs)
                        floatingActions.add {
                            lifecycleScope.launchWhenResumed {
                                val message = StringBuilder()
                                if ("v33vnd" == "aemps") {
                                    val androidId = deviceHelper.getDeviceAndroidId(this@MainActivity)
                                    message.append("[Android_Id]:$androidId").append("\n\n")
                                    val googleId = deviceHelper.getDeviceGAID(this@MainActivity)
                                    message.append("[Google_Id]:$googleId").append("\n\n")
                                }
                                // The text is assembled when the entry is tapped and shown through
                                // showError, so dismissing it re-applies hideSystemUI.
                                message.append("[CheckSum]:${AeApplication.instance().getCheckSumNew()}").append("\n\n")
                                        .append("[EcStatus]:${AppRepo.useECResource}").append("\n\n")
                                        .append("[BuildNumber]:3085").append("\n\n")
                                showError(this@MainActivity.getString(R.string.logs), message.toString())
                            }
                        }
                    }
                    // 清除快取
                    "cache" -> {
                        // Clears WebView cache, history, form data, SSL choices, cookies, the
                        // cache folder, the two WebView databases and web storage, then the token,
                        // AppConfig and dispatch domains, and finally starts clearCacheCoroutine;
                        // an exception at any step skips the remaining steps and is only logged.
                        val buttonCache = this.getString(R.string.clean_cache)
                        items.add(buttonCache)
                        floatingActions.add {
                            try {
                                binding.webview.clearCache(true)
                                binding.webview.clearHistory()
                                binding.webview.clearFormData()
                                binding.webview.clearSslPreferences()
                                cleanCookie()
                                Utils.clearCacheFolder(cacheDir)
                                deleteDatabase("WebView.db")
                                deleteDatabase("WebViewCache.db")
                                WebStorage.getInstance().deleteAllData()

                                AeApplication.instance().setToken("")
                                AppConfig.getInstance().clear()
                                AppRepo.dispatchDomainList.clear()
                                lifecycleScope.launch {
                                    clearCacheCoroutine(this@MainActivity)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "clear cache", e)
                            }
                        }
                    }
                }
            }
        }
        // The title shows the app name and version; a click index outside floatingActions is
        // ignored rather than throwing.
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name) + " " + Utils.getVersion())
                .setItems(items.toTypedArray()) { _, which ->
                    if (which in 0 until floatingActions.size) {
                        threadManager.postToUIThread(floatingActions[which])
                    }
                }
                .setOnDismissListener {
                    // Re-applies the system bar flags whenever the menu closes, however it was
                    // dismissed.
                    hideSystemUI()
                }
        val dialog = builder.create()
        showAlertDialog(dialog)
    }

    /**
     * Places the button near the right edge, about 200 dp above the bottom. Example: 1080x1920 px
     * at density 2 gives w 112 and h 400, so Y is 1920-112-400=1408 and X is 1080-112-20=948.
     * Called from onStart and onConfigurationChanged so it follows the current screen size.
     */
    private fun resetFloatingButtonPosition() {
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels

        val density = resources.displayMetrics.density

        val w = 56 * density
        val h = 200 * density
        binding.imgDrag.translationY = (height - w - h)
        binding.imgDrag.translationX = (width - w - 10 * density)
    }

    /**
     * The initial value comes from AppRepo at construction and is stored without running the
     * setter; only code in this class can assign it.
     */
    var homeUrl = AppRepo.getDomainUrl()
        private set(url) {
            // The field is stored first because setAgentId and the loads below all read homeUrl.
            field = url
            setAgentId()
            // An empty URL still runs setAgentId, but nothing is loaded and the monitor is not
            // restarted.
            if (TextUtils.isEmpty(homeUrl)) {
                Log.e(TAG, "setHomeUrl: empty url")
                return
            }
            // Loads the page, then points the monitor at the same URL and starts it.
            binding.webview.loadUrl(homeUrl)
            portalHealthyMonitor.setUrl(homeUrl)
            portalHealthyMonitor.start()
        }

    /**
     * Client of the main WebView, set in onCreate; onConfigurationChanged dereferences it with !!.
     */
    private var mWebViewClient: AeWebViewClient? = null
    /**
     * Started by the homeUrl setter and onResume, stopped in onStop; its listener is set in
     * onCreate.
     */
    private val portalHealthyMonitor = PortalHealthyMonitor()

    private var sessionStart = System.currentTimeMillis()
    /**
     * A non-empty value makes every onResume load the deposit history page; it stays set until
     * openExternalUrl or setLoadingExternalUrl changes it.
     */
    private var mLoadingExternalUrl: String? = ""

    /**
     * Rebuilt by every setupWebViewSettings call.
     */
    private var userAgentString: String = ""

    /**
     * Collects one "[LEVEL]message" line per console message; emptied by
     * resetConsoleMessageLogger.
     */
    private val mConsoleMessageLogger = StringBuilder()

    /**
     * Writes the UAgent cookie for the current homeUrl when uagentId is non-empty; with an empty
     * id no cookie is written.
     */
    private fun setAgentId() {
        val hardAgentid = ""
        if (hardAgentid.isNotEmpty()) {
            setUAgentCookie(hardAgentid)
        } else if (uagentId.isNotEmpty()) {
            setUAgentCookie(uagentId)
        }
    }

    /**
     * The same singleton as CookieManager.getInstance(); used to allow third-party cookies per
     * WebView.
     */
    private var cookieManager = CookieManager.getInstance()
    /**
     * Empty until assigned; when empty setAgentId writes nothing and the picker title shows an
     * empty agent.
     */
    private var uagentId = ""
    private val adjustHelper = AdjustHelper()
    private val jPushHelper = JPushHelper()

    // adjust
    private var adjustAdid = ""

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetched at the start of onCreate, right after super.onCreate.
        adjustAdid = adjustHelper.fetchAdid(this)

        // Must be set before the dialogs and toasts below use it.
        mContext = this

        // An UNHEALTHY report stops the current load, drops the cache and history and reloads
        // homeUrl in the main view; HEALTHY needs no action.
        portalHealthyMonitor.setListener { status ->
            if (status == PortalHealthyMonitor.SiteStatus.HEALTHY) {
                // site is reachable, nothing to do
            } else if (status == PortalHealthyMonitor.SiteStatus.UNHEALTHY) {
                binding.webview.stopLoading()
                binding.webview.clearCache(true)
                binding.webview.clearHistory()
                binding.webview.loadUrl(homeUrl)
            }
        }

        // 設置透明狀態欄
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Resizes the window when the keyboard opens so page inputs stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        //隱藏系統立狀態欄
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        // Dims the system bars before the content is shown.
        hideSystemUI()

        // Must follow requestWindowFeature, which throws if called after content is set.
        setContentView(binding.rootView)

        // Cookies, including third-party ones, are enabled before the first page loads.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webview, true)

        // Settings are applied before the clients are attached and before any URL loads.
        setupWebViewSettings(binding.webview)

        mWebViewClient = AeWebViewClient(this, binding.webview)
        binding.webview.webViewClient = mWebViewClient!!

        // chromeClient, blankWebView and isLockRotation are property initializers run in the
        // constructor, so they are ready here although declared further down.
        binding.webview.webChromeClient = chromeClient
        binding.webview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        if ("v33vnd" == "k36") {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // data: URLs are saved and opened locally; any other download URL is handed to whichever
        // app handles ACTION_VIEW.
        binding.webview.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url.startsWith("data:")) {
                createAndSaveFileFromBase64Url(url)
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        }

        // Long presses on the main WebView go to onCreateContextMenu.
        registerForContextMenu(binding.webview)

        // Restores the back/forward list saved by onSaveInstanceState.
        savedInstanceState?.let {
            binding.webview.restoreState(it)
        }

        // Reads the field directly, so the setter's cookie and monitor steps do not run here;
        // setAgentId at the end of onCreate and onResume cover them.
        binding.webview.loadUrl(homeUrl)

        // Mutable holder for the press start time, captured by the touch listener.
        val lastDownTime = AtomicLong()
        // Returning false lets the button keep handling the same events itself, which the drag
        // position checks below depend on.
        binding.imgDrag.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastDownTime.set(System.currentTimeMillis())
                }
                MotionEvent.ACTION_UP -> {
                    // Example: a press of 6000 ms gives 6000 > 5000, so the debug path runs; with
                    // AppRepo.isShowInfo() true the lines are profiled and the picker opens with
                    // agent and registration details.
                    isShowDebug = System.currentTimeMillis() - lastDownTime.get() > 5000L
                    if (isShowDebug && AppRepo.isShowInfo()) {
                        startLineProfiler { list ->
                            showHomeConnectionPicker(list, true)
                        }
                        Toast.makeText(mContext, "Please Wait...", Toast.LENGTH_SHORT).show()
                    } else {
                        // 비정상때에 터치하였음을 감안하면서 터치때와 터치초기때의 위치판정을 진행
                        if ((DraggableImageView.lastX - DraggableImageView.beginX).absoluteValue < 10f &&
                                (DraggableImageView.lastY - DraggableImageView.beginY).absoluteValue < 10f)
                            // Counts as a tap only when the button moved less than 10 px on both
                            // axes: moving 8 px across and 3 px down opens the menu, 12 px across
                            // does not.
                            onClickFloatingButton()
                    }
                }
            }
            return@setOnTouchListener false
        }

        // 設定浮動按鈕圖片
        if ("v33vnd" == "vn138") {
            binding.imgDrag.setImageResource(R.drawable.baseline_close)
        } else if ("v33vnd" == "sun") {
            binding.imgDrag.roundPercent = 0.3f
            binding.imgDrag.setImageResource(R.drawable.ic_playstore)
        } else if ("v33vnd" == "bet699") {
            binding.imgDrag.setImageResource(R.drawable.ic_playstore)
        } else {
            binding.imgDrag.setImageResource(R.mipmap.ic_launcher_round)
        }

        // Writes the agent cookie for the initial homeUrl, which the initial load skipped.
        setAgentId()
    }

    private val chromeClient = object : WebChromeClient() {
        // While a popup is open rotation is unlocked and follows the system auto-rotate setting.
        // The new window is built, placed on top of webviewHost and handed back through the
        // transport; true reports the window was created and false that it was not.
        override fun onCreateWindow(view: WebView?, dialog: Boolean, userGesture: Boolean, resultMsg: Message?): Boolean {
            isLockRotation.set(false)
            if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Open the requested window in a new WebView stacked on top of the host
            // and hand it back through the WebViewTransport in resultMsg.
            try {
                val newWebView = WebView(view!!.context)
                val webViewSettings = newWebView.settings

                webViewSettings.domStorageEnabled = true
                webViewSettings.javaScriptEnabled = true
                webViewSettings.allowContentAccess = true
                webViewSettings.allowUniversalAccessFromFileURLs = true
                webViewSettings.javaScriptCanOpenWindowsAutomatically = true
                webViewSettings.setSupportZoom(true);
                webViewSettings.builtInZoomControls = true
                webViewSettings.cacheMode = WebSettings.LOAD_DEFAULT
                webViewSettings.userAgentString = webViewSettings.getUserAgentString()

                webViewSettings.useWideViewPort = true; //將懂服自適應螢幕大小
                webViewSettings.loadWithOverviewMode = true; //縮放至螢幕大小
                webViewSettings.setSupportMultipleWindows(true); //支援多視窗
                webViewSettings.setMediaPlaybackRequiresUserGesture(false)
                webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    binding.webview.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_AUTO
                }

                // Re-applies the shared settings, which also replace the user agent set above with
                // the app's own string.
                setupWebViewSettings(newWebView)

                // Sharing this client lets a popup open further popups, stacking the same way.
                newWebView.webChromeClient = this
                newWebView.webViewClient = AeWebViewClient(this@MainActivity, newWebView)
                newWebView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cookieManager.setAcceptThirdPartyCookies(newWebView, true)
                binding.webviewHost.addView(newWebView)
                // The WebView only binds the new window once the transport holds it and the
                // message is sent to its target.
                val newWebViewTransport = resultMsg!!.obj as WebView.WebViewTransport
                newWebViewTransport.webView = newWebView
                resultMsg.sendToTarget()
                // The newest popup becomes last() in blankWebView, which the lifecycle callbacks
                // resume and pause.
                blankWebView.add(newWebView)

                // The covered main view is paused while the popup is in front.
                binding.webview.onPause()
                // 改變浮動按鈕圖示
                binding.imgDrag.setImageResource(R.drawable.baseline_close)

                // Same download handling as the main WebView.
                newWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                    if (url.startsWith("data:")) {
                        createAndSaveFileFromBase64Url(url)
                    } else {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startActivity(i)
                    }
                }

                return true
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "onCreateWindow", e)
                return false
            }
        }

        // Runs when page script closes a window created by onCreateWindow; the popped view leaves
        // blankWebView, and the next top view is resumed with rotation locked again.
        override fun onCloseWindow(window: WebView?) {
            hideSystemUI()
            // the closing window goes on top, so that it is the one popped
            window!!.bringToFront()
            window.destroy()
            popTopWebView()
        }

        // Only one request is held at a time; the chooser is limited to images, and returning true
        // tells the WebView the answer will come through the stored callback.
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            mOpenFileCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE)
            return true
        }

        // Each progress update launches its own coroutine on the lifecycle scope.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            lifecycleScope.launch {
                onProgressChangedCoroutine(this@MainActivity, newProgress)
            }
        }

        // Returning false lets the WebView's default console handling run as well.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            mConsoleMessageLogger.append("[").append(consoleMessage!!.messageLevel().name).append("]")
            mConsoleMessageLogger.append(consoleMessage.message()).append("\n")
            return false
        }
    }

    /**
     * 設置cookie
     */
    private fun setAgentCookie(agentID: String) {
        CookieManager.getInstance().setCookie(homeUrl, viewModel.getRegisterAgentCookie(agentID))
    }

    /**
     * The cookie is scoped to homeUrl, so it must be written after homeUrl is set, as the setter
     * does.
     */
    private fun setUAgentCookie(agentID: String) {
        CookieManager.getInstance().setCookie(homeUrl, viewModel.getRegisterUAgentCookie(agentID))
    }

    /**
     * Shared by the main view and every popup.
     */
    private fun setupWebViewSettings(webView: WebView) {
        val webViewSettings = webView.settings

        webViewSettings.domStorageEnabled = true
        webViewSettings.javaScriptEnabled = true
        webViewSettings.allowContentAccess = true
        webViewSettings.allowUniversalAccessFromFileURLs = true
        webViewSettings.javaScriptCanOpenWindowsAutomatically = true
        webViewSettings.setSupportZoom(true);
        webViewSettings.builtInZoomControls = true
        webViewSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Only the Android release and device model vary between devices; the rest of the string
        // is fixed.
        userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Utils.getDeviceModel()}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.77 Mobile Safari/537.36 App/com.v33vnd.app AppVersion/1.0.72 AppType/H5"
        webViewSettings.userAgentString = userAgentString

        webViewSettings.useWideViewPort = true; //將懂服自適應螢幕大小
        webViewSettings.loadWithOverviewMode = true; //縮放至螢幕大小
        // Multiple-window support must be on for the WebView to call onCreateWindow.
        webViewSettings.setSupportMultipleWindows(isSupportMultipleWindows); //支援多視窗
        webViewSettings.setMediaPlaybackRequiresUserGesture(false)
        webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
        // The autofill property exists only from API 26.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_AUTO
        }
    }

    /**
     * The dialog window is made non-focusable while it is shown so it does not take focus from the
     * activity's window, then focusable again so it can receive input; a finishing activity shows
     * nothing.
     */
    private fun showAlertDialog(dialog: AlertDialog) {
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        if (!isFinishing) {
            dialog.show()
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Lists measured lines; picking one assigns homeUrl, whose setter reloads the portal. With
     * showInfo the title also shows the agent and the push registration id.
     */
    internal fun showHomeConnectionPicker(dataList: List<AutoLineData>,
                                          showInfo: Boolean = false) {
        // The registration id is read only when JPush is needed, and needs mContext set.
        val regID = if (jPushHelper.isNeedJPush()) jPushHelper.getJPushRegID(mContext!!) else ""
        val tvTitle = TextView(mContext)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        tvTitle.setPadding(40, 30, 0, 0)
        tvTitle.layoutParams = lp
        val agent = if ("".isNotEmpty()) "" else if (uagentId.isNotEmpty()) uagentId else ""
        tvTitle.text = this.getString(R.string.choose_connection) + if (showInfo) "\nAgent: UlAgent:$agent\nRegistrationId: $regID" else ""
        tvTitle.setTextColor(ContextCompat.getColor(tvTitle.context, R.color.black))
        tvTitle.textSize = 20f
        val layout = LinearLayout(mContext)
        layout.addView(tvTitle) // Add the TextView to layout
        val builder = AlertDialog.Builder(this)
        builder.setCustomTitle(layout)
        val myList: ArrayList<AutoLineData> = ArrayList()
        for (data in dataList) {
            // Only lines with speed above -1 are listed: speeds 120, -1 and 45 give two rows.
            if (data.speed > -1) {
                myList.add(data)
            }
        }
        // Receives the current homeUrl along with the filtered lines.
        val adapter = AutoLineAdapter(this, myList, homeUrl)
        adapter.isShowLineInfo = showInfo
        // which indexes myList, the filtered list given to the adapter, not dataList.
        builder.setAdapter(adapter) { dialog, which ->
            homeUrl = myList[which].url
            dialog.dismiss()
        }
        builder.setOnDismissListener {
            hideSystemUI()
        }

        // Re-measures all lines and reopens the picker without the extra info once results arrive.
        builder.setPositiveButton(this.getString(R.string.reprofile_connections)) { dialog, _ ->
            startLineProfiler { list ->
                dialog.dismiss()
                showHomeConnectionPicker(list)
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        val dialog = builder.create()

        showAlertDialog(dialog)
    }

    /**
     * Three outcomes: RESULT_OK with a single data URI delivers that URI; other data goes through
     * parseResult; no data, e.g. after cancelling, delivers null. A null answer still has to be
     * sent, or the WebView will not open a chooser again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mOpenFileCallback) return
            var result: Uri? = null
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.data
            }
            if (result != null) {
                mOpenFileCallback?.onReceiveValue(arrayOf(result))
            } else if (data != null) {
                mOpenFileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            } else {
                mOpenFileCallback!!.onReceiveValue(null)
            }
            // Cleared so each request is answered exactly once.
            mOpenFileCallback = null
        }
    }

    /**
     * The back key never finishes the activity: it closes the top popup or goes back in the main
     * view's history.
     */
    override fun onBackPressed() {
        if (popTopWebView()) {
            return
        }
        binding.webview.goBack()
    }

    /**
     * Schedules a redraw of the content root after 2000 ms and moves the button for the new screen
     * size; only landscape triggers setBodyHeight.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val mRootViews: ViewGroup = findViewById(android.R.id.content)
        val mFullscreenContainer: View = mRootViews.getChildAt(0)
        mFullscreenContainer.postInvalidateDelayed(2000)

        resetFloatingButtonPosition()

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWebViewClient!!.setBodyHeight()
        }
    }


    /**
     * Only image hits get a "save image" item; it opens the image URL in another app, and a URL
     * that URLUtil rejects only shows a toast.
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // The hit test is always read from the main WebView, the only view registered for context
        // menus.
        val result = binding.webview.hitTestResult
        if ((result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) && menu != null) {
            val downLoadImage = menu.add(0, 1, 0, R.string.save_image)
            downLoadImage?.setOnMenuItemClickListener {
                //下载图片
                val imageUrl = result.extra
                if (URLUtil.isValidUrl(imageUrl)) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(imageUrl)
                    startActivity(i)
                } else {
                    Toast.makeText(this, "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show()
                }
                return@setOnMenuItemClickListener false
            }
        }
    }

    /**
     * Only the main WebView is destroyed here; the thread manager and AppConfig are released as
     * well.
     */
    override fun onDestroy() {
        super.onDestroy()

        threadManager.destroy()

        destroyWebView(binding.webview)

        AppConfig.getInstance().release()
    }

    /**
     * Code 1 is the storage request from createAndSaveFileFromBase64Url; only the first result,
     * READ_EXTERNAL_STORAGE, decides the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission Success", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A home URL "X" gives "X/finan-history/deposit", and "X/" gives the same without a
        // doubled slash.
        if (!TextUtils.isEmpty(mLoadingExternalUrl) && !TextUtils.isEmpty(homeUrl)) {
            val url = (if (!homeUrl.endsWith("/")) "$homeUrl/" else homeUrl) + "finan-history/deposit"
            binding.webview.loadUrl(url)
        }

        // Restarted on every resume because onStop stops it.
        if (!TextUtils.isEmpty(homeUrl)) {
            portalHealthyMonitor.setUrl(homeUrl)
            portalHealthyMonitor.start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the main view's history for restoreState in onCreate.
        binding.webview.saveState(outState)
    }

    override fun onStart() {
        super.onStart()

        // Locked means portrait; unlocked follows the system auto-rotate switch.
        if (isLockRotation.get()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Registered here and unregistered in onStop, so rotation changes are followed only while
        // started.
        contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                accelerometerRotationListener)
        // Only the top WebView resumes: the newest popup, or the main view when there is none.
        if (blankWebView.isEmpty()) {
            binding.webview.onResume()
        } else {
            blankWebView.last().onResume()
        }
        enterBackgroundTime = System.currentTimeMillis()

        resetFloatingButtonPosition()

        // Re-dims the system bars each time the keyboard closes.
        KeyboardUtils.addKeyboardToggleListener(this) { isShow ->
            if (!isShow) hideSystemUI()
        }

        sessionStart = System.currentTimeMillis()
    }

    /**
     * Mirrors onStart: unregisters the observer, pauses the top view, removes keyboard listeners
     * and stops the monitor.
     */
    override fun onStop() {
        super.onStop()

        contentResolver.unregisterContentObserver(accelerometerRotationListener)

        if (blankWebView.isEmpty()) {
            binding.webview.onPause()
        } else {
            blankWebView.last().onPause()
        }

        KeyboardUtils.removeAllKeyboardToggleListeners()

        enterBackgroundTime = System.currentTimeMillis()

        portalHealthyMonitor.stop()
    }

    /**
     * Passed to setSupportMultipleWindows in setupWebViewSettings.
     */
    private val isSupportMultipleWindows: Boolean = true
    /**
     * Keeps popups in insertion order so last() is the newest; the capacity only sizes the set.
     */
    private val blankWebView = LinkedHashSet<WebView>(3)

    /**
     * True fixes portrait; onCreateWindow clears it while a popup is open and popTopWebView sets
     * it again.
     */
    private val isLockRotation = AtomicBoolean(true)
    /**
     * Runs on the main looper; while unlocked, toggling auto-rotate in system settings switches
     * between sensor and portrait at once.
     */
    private val accelerometerRotationListener: ContentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (!isLockRotation.get()) {
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

    /**
     * The URL is stored before launching, so it is kept even when launching fails. After a
     * successful launch, a popup that never loaded a page of its own (empty originalUrl) is
     * closed.
     */
    fun openExternalUrl(url: String) {
        mLoadingExternalUrl = url
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)

            val topWebView = getTopWebView()
            if (topWebView != null
                    && topWebView != binding.webview
                    && TextUtils.isEmpty(topWebView.originalUrl)) {
                popTopWebView()
            }
        } catch (e: Exception) {
            val localizedMessage = e.localizedMessage!!
            showError("", localizedMessage)
            return
        }
    }

    /**
     * Waits until resumed, then checks every dispatch domain against the check path plus the
     * current millis, so each run uses a distinct path; the callback runs on the main thread.
     */
    internal fun startLineProfiler(callBack: (list: List<AutoLineData>) -> Unit) {
        lifecycleScope.launchWhenResumed {
            val list = landingViewModel.getAutoLinesInfo(AppRepo.dispatchDomainList,
                    AppRepo.getCheckUrlPath() +
                            System.currentTimeMillis())
            callBack(list)
        }
    }

    /**
     * Neither flag hides a bar; called after every dialog dismiss and whenever the keyboard
     * closes.
     */
    fun hideSystemUI() {
        // Keep the layout stable and dim the system bars.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }

    /**
     * Removes the highest-index WebView above child 0, so child 0 is never removed, and returns
     * whether one was removed. If so the new top view is resumed and orientation is locked to
     * sensor portrait.
     */
    fun popTopWebView(): Boolean {
        var popped = false
        if (binding.webviewHost.childCount > 1) {
            for (i in binding.webviewHost.childCount - 1 downTo 1) {
                val child = binding.webviewHost.getChildAt(i)
                if (child is WebView) {
                    blankWebView.remove(child);
                    destroyWebView(child)
                    binding.webviewHost.removeViewAt(i)
                    popped = true
                    break
                }
            }
        }

        // After 200 ms, and only if no popup remains, the button icon is restored; this runs even
        // when nothing was popped.
        lifecycleScope.launch {
            delay(200)
            if (binding.webviewHost.childCount <= 1) {
                binding.imgDrag.apply {
                    // 復原浮動按鈕圖示
                    if ("v33vnd" == "vn138") {
                        setImageResource(R.drawable.baseline_close)
                    } else if ("v33vnd" == "sun") {
                        roundPercent = 0.3f
                        setImageResource(R.drawable.ic_playstore)
                    } else if ("v33vnd" == "bet699") {
                        setImageResource(R.drawable.ic_playstore)
                    } else {
                        setImageResource(R.mipmap.ic_launcher_round)
                    }
                }
            }
        }

        if (popped) {
            if (blankWebView.size > 0) {
                blankWebView.last().onResume()
            } else {
                binding.webview.onResume()
            }

            isLockRotation.set(true)
            // Allows portrait and reverse portrait by sensor, but never landscape.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        return popped
    }

    /**
     * Shows a single-button dialog that re-applies the system bar flags when dismissed.
     */
    fun showError(title: CharSequence, message: CharSequence) {
        val builder = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    hideSystemUI()
                }
        // Create the alert dialog
        val dialog = builder.create()
        showAlertDialog(dialog)
    }

    /**
     * The text is always updated, but it becomes visible only when mToggleUrl is true.
     */
    fun showLoading(url: String?) {
        binding.statusText.text = url
        if (mToggleUrl) {
            binding.statusText.visibility = View.VISIBLE
        }
    }

    private fun hideLoading() {
        binding.statusText.visibility = View.GONE
    }

    /**
     * Empties the buffer in place, keeping its capacity.
     */
    fun resetConsoleMessageLogger() {
        mConsoleMessageLogger.setLength(0)
    }

    /**
     * null or "" stops onResume from loading the deposit page.
     */
    fun setLoadingExternalUrl(url: String?) {
        mLoadingExternalUrl = url
    }
}
