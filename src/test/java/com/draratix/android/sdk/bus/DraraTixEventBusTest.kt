/*
 * Robolectric tests that drive DraraTixEventBus the way page script does, by calling postUpdate on
 * the object registered on the WebView as HYPREventBus with a topic, placement, id and JSON
 * payload. Each test then reads the first event from the bus's flow for one placement. The post
 * helper waits briefly on that flow and returns null when nothing arrives, so assertNull means no
 * event was emitted. The cases cover each topic's flow, bad or unknown input, another placement,
 * precedence between keys and required fields.
 */
package com.draratix.android.sdk.bus

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.banner.BannerEvent
import com.draratix.android.sdk.core.js.WebViewJsEngine
import com.draratix.android.sdk.fullscreen.FullscreenEvent
import com.draratix.android.sdk.overlay.BrowserEvent
import com.draratix.android.sdk.webview.WebViewPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DraraTixEventBusTest {

    private val webView = WebView(RuntimeEnvironment.getApplication())
    /**
     * Unconfined, so anything the bus launches in this scope starts at once on the calling thread
     * instead of being queued.
     */
    private val bus = DraraTixEventBus(WebViewJsEngine(webView), CoroutineScope(Dispatchers.Unconfined))

    private val banner = "EVENT_TOPIC.BANNER_PRESENTER"
    private val fullscreen = "EVENT_TOPIC.FULLSCREEN_AD_PRESENTER"

    @Test
    fun jsPostUpdateReachesBannerSubscriber() = runBlocking {
        // The collector is started before posting, and Unconfined runs it up to its first
        // suspension at once, so it is already collecting when postUpdate emits; the timeout turns
        // a missed event into null instead of a hung test.
        val event = async(Dispatchers.Unconfined) { withTimeoutOrNull(1000) { bus.bannerEvents("p1").first() } }
        val js = shadowOf(webView).getJavascriptInterface("HYPREventBus") as DraraTixEventBus
        // The payload's one key names the event and its object holds the fields, so "no fill"
        // becomes the error and "i1" the first argument of LoadAdFailure.
        js.postUpdate(banner, "p1", "i1", """{"loadAdFailure":{"error":"no fill"}}""")
        assertEquals(BannerEvent.LoadAdFailure("i1", "no fill"), event.await())
    }

    @Test
    fun eachTopicAndSharedFactoryDeliver() {
        // code is optional (0), the presentation url sits under "data"
        assertEquals(
            FullscreenEvent.WebViewError("i1", "boom", 0, "u"),
            post(bus.fullscreenEvents("p1"), fullscreen, """{"webViewError":{"message":"boom","url":"u"}}""")
        )
        assertEquals(
            BrowserEvent.PresentationStateChange("i1", "a", "b", "u"),
            post(
                bus.browserEvents("p1"), "EVENT_TOPIC.DRARATIX_BROWSER_PRESENTER",
                """{"presentationStateChange":{"from":"a","to":"b","data":{"url":"u"}}}"""
            )
        )
        assertEquals(
            WebViewPresenter.LoadData("i1", "<p>"),
            post(bus.webViewEvents("p1"), "EVENT_TOPIC.WEB_VIEW_PRESENTER", """{"loadData":{"data":"<p>"}}""")
        )
        assertEquals(BannerEvent.SetFlag("i1", true), post(bus.bannerEvents("p1"), banner, """{"setFlag":{"flag":true}}"""))
    }

    @Test
    fun malformedUnknownTopicOrOtherPlacementDeliverNothing() {
        // Unparseable JSON gives no event but leaves an ERROR entry under the DraraTix tag.
        assertNull(post(bus.bannerEvents("p1"), banner, "{not json"))
        assertTrue(ShadowLog.getLogsForTag("DraraTix").any { it.type == Log.ERROR })
        assertNull(post(bus.bannerEvents("p1"), "EVENT_TOPIC.NONE", """{"loadAdSuccess":{}}"""))
        // Posted for p2, so the p1 flow stays silent.
        assertNull(post(bus.bannerEvents("p1"), banner, """{"loadAdSuccess":{}}""", placement = "p2"))
    }

    @Test
    fun firstMatchingKeyWins() {
        // loadAdSuccess wins though it comes second in the text, so precedence follows a fixed
        // order of checks, not key order; setParams likewise beats setFlag below.
        assertEquals(
            BannerEvent.LoadAdSuccess("i1"),
            post(bus.bannerEvents("p1"), banner, """{"loadAdFailure":{"error":"e"},"loadAdSuccess":{}}""")
        )
        assertEquals(
            BannerEvent.SetParams("i1", "a=1"),
            post(bus.bannerEvents("p1"), banner, """{"setFlag":{"flag":true},"setParams":{"params":"a=1"}}""")
        )
    }

    @Test
    fun missingRequiredFieldDeliversNothing() {
        // A key whose object lacks its required field (error, params) yields no event at all,
        // rather than one with a null field.
        assertNull(post(bus.bannerEvents("p1"), banner, """{"loadAdFailure":{}}"""))
        assertNull(post(bus.bannerEvents("p1"), banner, """{"setParams":{}}"""))
    }

    @Test
    fun urlBeforeLink() {
        assertEquals(
            FullscreenEvent.OpenLink("i1", "l"),
            post(bus.fullscreenEvents("p1"), fullscreen, """{"openLink":{"url":"l"}}""")
        )
        // Alone, openLink gives OpenLink with url as its link; once loadUrl is present too,
        // LoadUrl is chosen instead.
        assertEquals(
            FullscreenEvent.LoadUrl("i1", "u"),
            post(bus.fullscreenEvents("p1"), fullscreen, """{"openLink":{"url":"l"},"loadUrl":{"url":"u"}}""")
        )
    }

    /** Calls postUpdate by name, as a WebView does for JS, and returns what [flow] gets (null: nothing). */
    private fun <T> post(flow: SharedFlow<T>, topic: String, data: String, placement: String = "p1"): T? =
        runBlocking {
            // Shorter than the first test's 1000 ms because every null case waits out the whole
            // timeout.
            val event = async(Dispatchers.Unconfined) { withTimeoutOrNull(300) { flow.first() } }
            val js = shadowOf(webView).getJavascriptInterface("HYPREventBus")
            val postUpdate = js.javaClass.getMethod("postUpdate", *Array(4) { String::class.java })
            // Android exposes to page script only methods carrying this annotation, so the
            // reflective call stands in for a real JS call only while it is present.
            assertTrue(postUpdate.isAnnotationPresent(JavascriptInterface::class.java))
            postUpdate.invoke(js, topic, placement, "i1", data)
            event.await()
        }
}
