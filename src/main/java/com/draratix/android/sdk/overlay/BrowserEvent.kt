/*
 * Defines the payloads the browser overlay can receive, each a data class keyed by the instance
 * id. Besides the keyed events, it models navigation state, sharing and presentation changes.
 */
package com.draratix.android.sdk.overlay

import com.draratix.android.sdk.bus.Event

/**
 * Events JS posts to the SDK's browser overlay.
 */
internal sealed class BrowserEvent : Event() {
    data class CloseBrowser(override val id: String) : BrowserEvent()
    /**
     * Holds three values besides the id, so no single-value factory builds it.
     */
    data class NavigationViewChange(
        override val id: String,
        val enableBack: Boolean,
        val enableForward: Boolean,
        val title: String
    ) : BrowserEvent()
    data class OpenShareSheet(override val id: String, val data: String) : BrowserEvent()
    data class PresentBrowserView(override val id: String) : BrowserEvent()
    /**
     * Holds four values besides the id; like NavigationViewChange, none of the factories shown
     * builds it.
     */
    data class PresentationStateChange(
        override val id: String,
        val from: String,
        val to: String,
        val url: String
    ) : BrowserEvent()
    data class Action(override val id: String) : BrowserEvent()
    data class LoadUrl(override val id: String, val url: String) : BrowserEvent()
    data class Open(override val id: String) : BrowserEvent()
    data class Show(override val id: String) : BrowserEvent()
    data class StateChange(override val id: String, val state: String) : BrowserEvent()
    data class OpenLink(override val id: String, val url: String) : BrowserEvent()
}
