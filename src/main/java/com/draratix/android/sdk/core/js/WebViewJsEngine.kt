/*
 * Hands the object straight to the WebView. Under Robolectric the shadow keeps it, and SdkExample
 * reads it back with getJavascriptInterface.
 */
package com.draratix.android.sdk.core.js

import android.webkit.WebView

/**
 * The engine over a [WebView]: JS reaches the methods of an added object that carry
 * `@JavascriptInterface`.
 */
internal class WebViewJsEngine(private val webView: WebView) : JsEngine {

    override fun addJavascriptInterface(obj: Any, name: String) {
        webView.addJavascriptInterface(obj, name)
    }
}
