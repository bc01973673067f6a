package com.ae.portal

import android.graphics.Bitmap
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** The WebViewClient of MainActivity's main and pop-up WebViews. */
class AeWebViewClient(
    private val activity: MainActivity,
    private val webView: WebView
) : WebViewClient() {

    /** http(s) pages load in the WebView; any other scheme opens outside the app. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (URLUtil.isNetworkUrl(url)) {
            return false
        }
        activity.openExternalUrl(url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.showLoading(url)
        activity.resetConsoleMessageLogger()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // back from an external link, MainActivity.onResume loaded the deposit page
        if (url != null && url.endsWith(DEPOSIT_PAGE)) {
            activity.setLoadingExternalUrl("")
        }
    }

    /** Sets the page body's height to the window's (landscape). */
    fun setBodyHeight() {
        webView.evaluateJavascript("document.body.style.height = window.innerHeight + 'px';", null)
    }

    companion object {
        const val DEPOSIT_PAGE = "finan-history/deposit"
    }
}
