/*
 * Defines the payloads a fullscreen ad can receive, each a data class keyed by the instance id.
 * The set repeats the banner's keyed events and adds page-load, error, reload, recovery,
 * closability, action and link events.
 */
package com.draratix.android.sdk.fullscreen

import com.draratix.android.sdk.bus.Event

/**
 * Events JS posts to a fullscreen ad presenter.
 */
internal sealed class FullscreenEvent : Event() {
    data class WebViewLoadStarted(override val id: String, val url: String) : FullscreenEvent()
    data class WebViewLoadFinished(override val id: String, val url: String) : FullscreenEvent()
    /**
     * Holds three values besides the id, more than a ValueEventFactory passes, so none of the
     * factories shown builds it.
     */
    data class WebViewError(
        override val id: String,
        val message: String,
        val errorCode: Int,
        val url: String
    ) : FullscreenEvent()
    data class CatalogFrameReload(
        override val id: String,
        val url: String,
        val params: String,
        val query: String
    ) : FullscreenEvent()
    data class SetRecoveryParams(override val id: String, val params: String) : FullscreenEvent()
    /**
     * Likewise takes two values, so a single-value factory cannot produce it.
     */
    data class SetClosable(
        override val id: String,
        val isClosable: Boolean,
        val disableDialog: Boolean
    ) : FullscreenEvent()
    /**
     * Has no fields: FullscreenActionEventFactory builds it from the action key alone.
     */
    data class Action(override val id: String) : FullscreenEvent()
    data class SetParams(override val id: String, val params: String) : FullscreenEvent()
    data class SetData(override val id: String, val data: String) : FullscreenEvent()
    data class SetFlag(override val id: String, val flag: Boolean) : FullscreenEvent()
    data class Open(override val id: String) : FullscreenEvent()
    data class StateChange(override val id: String, val state: String) : FullscreenEvent()
    data class Show(override val id: String) : FullscreenEvent()
    data class LoadUrl(override val id: String, val url: String) : FullscreenEvent()
    data class OpenLink(override val id: String, val url: String) : FullscreenEvent()
}
