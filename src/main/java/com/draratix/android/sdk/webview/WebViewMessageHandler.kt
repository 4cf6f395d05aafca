/*
 * Parses the web view topic's payloads into WebViewPresenter events, throwing rather than
 * returning null or an Error event.
 */
package com.draratix.android.sdk.webview

import org.json.JSONObject

internal object WebViewMessageHandler {

    /** Reads `loadUrl` {url} or `loadData` {data}; throws on malformed JSON or any other message. */
    fun handleMessage(id: String, data: String): WebViewPresenter {
        val json = JSONObject(data)
        // loadUrl is tested first, so a payload with both keys gives LoadUrl.
        return when {
            json.has("loadUrl") -> WebViewPresenter.LoadUrl(id, json.getJSONObject("loadUrl").getString("url"))
            json.has("loadData") -> WebViewPresenter.LoadData(id, json.getJSONObject("loadData").getString("data"))
            else -> throw IllegalArgumentException("Unknown web view message: $data")
        }
    }
}
