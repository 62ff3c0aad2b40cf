/*
 * Shows one full-screen WebView with JavaScript on. It gives page script an OfflineMapBridge under
 * the name AynOfflineMapsNative. Every resource request goes through a WebViewAssetLoader whose
 * single path handler, OfflineMapPathHandler, answers /offline_maps/.
 */
package com.zenranor.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

/**
 * The WebView shell: the page calls the bridge as window.AynOfflineMapsNative and reads packages
 * at https://appassets.androidplatform.net/offline_maps/...
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The bridge also holds the WebView, so it can post its answers back to the page as
        // evaluated script.
        webView.addJavascriptInterface(OfflineMapBridge(this, webView), "AynOfflineMapsNative")
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/offline_maps/", OfflineMapPathHandler(this))
            .build()
        webView.webViewClient = object : WebViewClient() {
            // The loader returns null for URLs it doesn't match, and the WebView then loads those
            // normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)
        }
        setContentView(webView)
    }
}
