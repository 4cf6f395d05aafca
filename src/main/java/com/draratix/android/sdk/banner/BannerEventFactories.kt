/*
 * Pairs each JSON key a banner update may carry with the BannerEvent constructor it feeds.
 * EventFactory builds from the key alone; ValueEventFactory also passes one value read from the
 * object under the key.
 */
package com.draratix.android.sdk.banner

import com.draratix.android.sdk.bus.EventFactory
import com.draratix.android.sdk.bus.ValueEventFactory

internal object BannerParamsEventFactory : ValueEventFactory<String>("setParams", BannerEvent::SetParams)
internal object BannerDataEventFactory : ValueEventFactory<String>("setData", BannerEvent::SetData)
internal object BannerFlagEventFactory : ValueEventFactory<Boolean>("setFlag", BannerEvent::SetFlag)
internal object BannerOpenEventFactory : EventFactory("open", BannerEvent::Open)
internal object BannerStateEventFactory : ValueEventFactory<String>("stateChange", BannerEvent::StateChange)
internal object BannerShowEventFactory : EventFactory("show", BannerEvent::Show)
internal object BannerUrlEventFactory : ValueEventFactory<String>("loadUrl", BannerEvent::LoadUrl)
