/*
 * Defines the payloads a banner can receive, each a data class keyed by the instance id, so events
 * with equal fields are equal. Sealing the class lets a when over a collected BannerEvent be
 * checked for exhaustiveness.
 */
package com.draratix.android.sdk.banner

import com.draratix.android.sdk.bus.Event

/**
 * Events JS posts to a banner presenter.
 */
internal sealed class BannerEvent : Event() {
    data class LoadAdSuccess(override val id: String) : BannerEvent()
    data class LoadAdFailure(override val id: String, val error: String) : BannerEvent()
    data class AdClicked(override val id: String) : BannerEvent()
    data class NotifyAdClosed(override val id: String) : BannerEvent()
    data class SetParams(override val id: String, val params: String) : BannerEvent()
    data class SetData(override val id: String, val data: String) : BannerEvent()
    /**
     * Built by BannerFlagEventFactory under the setFlag key.
     */
    data class SetFlag(override val id: String, val flag: Boolean) : BannerEvent()
    data class Open(override val id: String) : BannerEvent()
    data class StateChange(override val id: String, val state: String) : BannerEvent()
    data class Show(override val id: String) : BannerEvent()
    data class LoadUrl(override val id: String, val url: String) : BannerEvent()
}
