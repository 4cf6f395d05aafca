/*
 * Declares the native side of the bus. Each topic has a subscription call that returns a hot flow
 * for one placement, and one entry point takes a topic name, placement, instance id and JSON
 * payload from JS.
 */
package com.draratix.android.sdk.bus

import com.draratix.android.sdk.banner.BannerEvent
import com.draratix.android.sdk.fullscreen.FullscreenEvent
import com.draratix.android.sdk.overlay.BrowserEvent
import com.draratix.android.sdk.webview.WebViewPresenter
import kotlinx.coroutines.flow.SharedFlow

/**
 * Hands the events that JS posts with [postUpdate] to native subscribers, one flow per topic and
 * placement.
 */
internal interface EventBus {

    fun bannerEvents(placementName: String): SharedFlow<BannerEvent>

    fun browserEvents(placementName: String): SharedFlow<BrowserEvent>

    /**
     * The element type is the sealed event class that WebViewMessageHandler returns, not a
     * presenter object.
     */
    fun webViewEvents(placementName: String): SharedFlow<WebViewPresenter>

    fun fullscreenEvents(placementName: String): SharedFlow<FullscreenEvent>

    fun postUpdate(topic: String, placementName: String, instanceId: String, data: String): Boolean
}
