/*
 * Maps the keys of fullscreen updates to FullscreenEvent constructors. The keys repeat the banner
 * set, so the same payload, say {"setFlag": {"flag": true}}, becomes FullscreenEvent.SetFlag or
 * BannerEvent.SetFlag depending only on whose factory parses it.
 */
package com.draratix.android.sdk.fullscreen

import com.draratix.android.sdk.bus.EventFactory
import com.draratix.android.sdk.bus.ValueEventFactory

internal object FullscreenActionEventFactory : EventFactory("action", FullscreenEvent::Action)
internal object FullscreenParamsEventFactory : ValueEventFactory<String>("setParams", FullscreenEvent::SetParams)
internal object FullscreenDataEventFactory : ValueEventFactory<String>("setData", FullscreenEvent::SetData)
internal object FullscreenFlagEventFactory : ValueEventFactory<Boolean>("setFlag", FullscreenEvent::SetFlag)
internal object FullscreenOpenEventFactory : EventFactory("open", FullscreenEvent::Open)
internal object FullscreenStateEventFactory : ValueEventFactory<String>("stateChange", FullscreenEvent::StateChange)
internal object FullscreenShowEventFactory : EventFactory("show", FullscreenEvent::Show)
internal object FullscreenUrlEventFactory : ValueEventFactory<String>("loadUrl", FullscreenEvent::LoadUrl)
/**
 * action and openLink have no banner factory.
 */
internal object FullscreenLinkEventFactory : ValueEventFactory<String>("openLink", FullscreenEvent::OpenLink)
