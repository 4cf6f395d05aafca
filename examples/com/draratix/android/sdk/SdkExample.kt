/*
 * Drives the SDK end to end on a Robolectric WebView: it subscribes to the four flows of one
 * placement, replays a file of updates through the object the bus exposed to JavaScript, and then
 * runs a measurement session with one friendly obstruction and three video events. Scripts sent to
 * the WebView are kept and printed last.
 */
package com.draratix.android.sdk

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.draratix.android.sdk.bus.DraraTixEventBus
import com.draratix.android.sdk.bus.EventBus
import com.draratix.android.sdk.core.js.WebViewJsEngine
import com.draratix.android.sdk.om.OmSessionImpl
import com.draratix.android.sdk.om.VideoEvents
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The SDK example: plays the SDK's caller and its JavaScript on a Robolectric WebView.
 *
 * -Dupdates=FILE      one update a line: topic, placement, instance id, JSON (examples/sdk-updates.txt)
 * -Dplacement=NAME    the placement whose four flows are collected (p1)
 * -DsessionData=JSON  the measurement session's data ({"forVideo":true,"customData":"example"})
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() = runBlocking {
        // Sends android.util.Log output, DraraTixLog's included, to stdout, so the logged error
        // for an unreadable update appears among the events.
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val received = mutableListOf<String>()
        val webView = object : WebView(context) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                received += script
                super.evaluateJavascript(script, resultCallback)
            }
        }

        // Unconfined runs each launch on this thread until its first suspension, so every
        // collector is subscribed before the first update is posted. The flows replay nothing, so
        // a later start would miss events. SupervisorJob keeps one failed child from cancelling
        // the others.
        val scope = CoroutineScope(
            Dispatchers.Unconfined + SupervisorJob() +
                CoroutineExceptionHandler { _, e -> println("update failed: $e") }
        )
        val bus = DraraTixEventBus(WebViewJsEngine(webView), scope)
        val placement = System.getProperty("placement", "p1")
        for (flow in listOf(bus.bannerEvents(placement), bus.fullscreenEvents(placement),
                bus.browserEvents(placement), bus.webViewEvents(placement))) {
            scope.launch { flow.collect { println("event: $it") } }
        }

        // Reads back the object registered under HYPREventBus and calls it directly, as page
        // JavaScript would.
        val js = shadowOf(webView).getJavascriptInterface("HYPREventBus") as EventBus
        for (line in File(System.getProperty("updates", "examples/sdk-updates.txt")).readLines()) {
            if (line.isBlank()) continue
            // The limit of 4 keeps spaces inside the JSON: 'T p1 i1 {"setFlag": {"flag": true}}'
            // gives T, p1, i1 and the whole object. A line with fewer than four fields throws
            // here.
            val (topic, place, instanceId, json) = line.trim().split(Regex("\\s+"), 4)
            println("postUpdate $topic $place $instanceId $json")
            js.postUpdate(topic, place, instanceId, json)
        }
        // The collectors never finish and the scope is not a child of runBlocking, so they are
        // stopped here.
        scope.cancel()

        val sessionData = System.getProperty("sessionData", """{"forVideo":true,"customData":"example"}""")
        println("startSession $sessionData")
        val session = OmSessionImpl(Partner.createPartner("Example", "1.0"), sessionData)
        session.startSession(webView)
        val closeButton = View(context)
        session.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.OTHER, "close button")
        session.removeFriendlyObstruction(closeButton)
        val adSession = session.getAdSession()
        if (adSession == null) {
            println("no measurement session")
        } else {
            val video = VideoEvents(MediaEvents.createMediaEvents(adSession), 0.5f)
            video.onStart()
            video.onFirstQuartile()
            video.onClick()
        }
        session.finishSession()
        received.forEach { println("WebView received: $it") }
    }
}
