/*
 * Maps browser update keys to BrowserEvent constructors. Unlike the banner and fullscreen sets,
 * there are no setParams, setData or setFlag keys, so such a payload matches no factory here.
 */
package com.draratix.android.sdk.overlay

import com.draratix.android.sdk.bus.EventFactory
import com.draratix.android.sdk.bus.ValueEventFactory

internal object BrowserActionEventFactory : EventFactory("action", BrowserEvent::Action)
internal object BrowserUrlEventFactory : ValueEventFactory<String>("loadUrl", BrowserEvent::LoadUrl)
internal object BrowserOpenEventFactory : EventFactory("open", BrowserEvent::Open)
internal object BrowserShowEventFactory : EventFactory("show", BrowserEvent::Show)
internal object BrowserStateEventFactory : ValueEventFactory<String>("stateChange", BrowserEvent::StateChange)
internal object BrowserLinkEventFactory : ValueEventFactory<String>("openLink", BrowserEvent::OpenLink)
