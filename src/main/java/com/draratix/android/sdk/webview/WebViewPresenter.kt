/*
 * Two payloads, both built by WebViewMessageHandler: a URL to load or inline data, each for one
 * instance id.
 */
package com.draratix.android.sdk.webview

import com.draratix.android.sdk.bus.Event

/**
 * Messages JS sends a web view presenter.
 */
internal sealed class WebViewPresenter : Event() {
    data class LoadUrl(override val id: String, val url: String) : WebViewPresenter()
    data class LoadData(override val id: String, val data: String) : WebViewPresenter()
}
