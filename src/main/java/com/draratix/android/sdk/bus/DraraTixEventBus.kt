/*
 * Carries messages from JavaScript into native shared flows, one set per topic. Each of the four
 * EventTopic fields pairs a topic string with a parser that turns a JSON payload into a typed
 * event. JavaScript calls postUpdate with a topic, placement, instance id and payload. That call
 * launches a coroutine on the injected scope, matches the topic string against each topic's name,
 * and hands the payload to that topic's post. Native code reads the results per placement through
 * the four events methods. The banner, fullscreen and browser parsers try their own keys first,
 * then the shared JsonEventParser factories in a fixed order; malformed or incomplete JSON becomes
 * Event.Error instead of an exception.
 */
package com.draratix.android.sdk.bus

import android.webkit.JavascriptInterface
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.banner.BannerDataEventFactory
import com.draratix.android.sdk.banner.BannerEvent
import com.draratix.android.sdk.banner.BannerFlagEventFactory
import com.draratix.android.sdk.banner.BannerOpenEventFactory
import com.draratix.android.sdk.banner.BannerParamsEventFactory
import com.draratix.android.sdk.banner.BannerShowEventFactory
import com.draratix.android.sdk.banner.BannerStateEventFactory
import com.draratix.android.sdk.banner.BannerUrlEventFactory
import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.fullscreen.FullscreenActionEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenDataEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenEvent
import com.draratix.android.sdk.fullscreen.FullscreenFlagEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenLinkEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenOpenEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenParamsEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenShowEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenStateEventFactory
import com.draratix.android.sdk.fullscreen.FullscreenUrlEventFactory
import com.draratix.android.sdk.overlay.BrowserActionEventFactory
import com.draratix.android.sdk.overlay.BrowserEvent
import com.draratix.android.sdk.overlay.BrowserLinkEventFactory
import com.draratix.android.sdk.overlay.BrowserOpenEventFactory
import com.draratix.android.sdk.overlay.BrowserShowEventFactory
import com.draratix.android.sdk.overlay.BrowserStateEventFactory
import com.draratix.android.sdk.overlay.BrowserUrlEventFactory
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.WebViewMessageHandler
import com.draratix.android.sdk.webview.WebViewPresenter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implementation of the [EventBus].
 *
 * This EventBus receives serialized events from js and hands them to native subscribers.
 * Events from the JS sdk come across via the `postUpdate` js interface.
 *
 * All events are emitted to flows with names specific to their topic.
 *
 * Events can be subscribed to using [bannerEvents], [browserEvents], [webViewEvents]
 * and [fullscreenEvents].
 */
internal class DraraTixEventBus(
    jsEngine: JsEngine,
    private val scope: CoroutineScope
) : EventBus, CoroutineScope {

    /**
     * The string passed here is what postUpdate compares incoming topics against, so it must match
     * the JavaScript side character for character.
     */
    private val bannerTopic = EventTopic(
        "EVENT_TOPIC.BANNER_PRESENTER",
        BannerEventParser,
        jsEngine,
        scope
    )

    /**
     * This topic uses a parser that yields WebViewPresenter rather than Event, which is why
     * webViewEvents returns a differently typed flow.
     */
    private val webViewTopic = EventTopic(
        "EVENT_TOPIC.WEB_VIEW_PRESENTER",
        WebViewEventParser,
        jsEngine,
        scope
    )

    private val browserTopic = EventTopic(
        "EVENT_TOPIC.DRARATIX_BROWSER_PRESENTER",
        BrowserEventParser,
        jsEngine,
        scope
    )

    private val fullscreenTopic = EventTopic(
        "EVENT_TOPIC.FULLSCREEN_AD_PRESENTER",
        FullscreenEventParser,
        jsEngine,
        scope
    )

    /**
     * Property initializers run in declaration order, so all four topics exist before this
     * registration exposes postUpdate. Moving this block above them could let a JavaScript call
     * reach a topic that is still null.
     */
    init {
        // The bus registers itself under this name, so JavaScript can reach postUpdate as soon as
        // the constructor finishes.
        jsEngine.addJavascriptInterface(
            this@DraraTixEventBus,
            "HYPREventBus"
        )
    }

    /**
     * Each events method only delegates to its topic by placement name; how flows are shared per
     * placement is up to EventTopic.
     */
    override fun bannerEvents(placementName: String): SharedFlow<BannerEvent> {
        return bannerTopic.events(placementName)
    }

    override fun browserEvents(placementName: String): SharedFlow<BrowserEvent> {
        return browserTopic.events(placementName)
    }

    override fun webViewEvents(placementName: String): SharedFlow<WebViewPresenter> {
        return webViewTopic.events(placementName)
    }

    override fun fullscreenEvents(placementName: String): SharedFlow<FullscreenEvent> {
        return fullscreenTopic.events(placementName)
    }

    /**
     * Called by the WebView's JavaScript bridge, not by native callers. The work is launched
     * asynchronously, so the Boolean result says nothing about whether the topic matched or the
     * payload parsed.
     */
    @JavascriptInterface
    @RetainMethodSignature
    override fun postUpdate(
        topic: String,
        placementName: String,
        instanceId: String,
        data: String
    ): Boolean {
        // launch uses this object's coroutineContext, which is the injected scope's, so cancelling
        // that scope drops updates that have not run yet. The order of two quick calls depends on
        // that scope's dispatcher.
        launch {
            // The raw payload is written to the debug log in full.
            DraraTixLog.d("postUpdate for $topic and placement $placementName with data $data")

            // Each branch compares the incoming string for equality with a topic name. An unknown
            // topic is only logged; no subscriber receives an error event for it.
            when(topic) {
                bannerTopic.name ->
                    bannerTopic.post(placementName, instanceId, data)
                webViewTopic.name ->
                    webViewTopic.post(placementName, instanceId, data)
                browserTopic.name ->
                    browserTopic.post(placementName, instanceId, data)
                fullscreenTopic.name ->
                    fullscreenTopic.post(placementName, instanceId, data)
                else ->
                    DraraTixLog.d("Could not find flow for topic $topic and placement $placementName")
            }
        }
        // Always true, even for unknown topics or payloads that will fail to parse.
        return true
    }

    /**
     * Implementing CoroutineScope by forwarding to the injected scope lets postUpdate call launch
     * directly.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * Used as a plain function (instance id, JSON string) -> Event by the banner topic.
     */
    private object BannerEventParser : (String, String) -> Event {

        // Checks the banner specific keys first, then the shared event parsers.
        override fun invoke(id: String, data: String): Event {
            // Any exception, such as a JSONException from bad JSON or a missing required field,
            // becomes Event.Error with the exception's localized message, or an empty string if
            // there is none.
            return try {
                val jsonObject = JSONObject(data)
                // Only the key's presence is checked. The checks run in sequence, so a payload
                // holding both loadAdSuccess and loadAdFailure yields LoadAdSuccess.
                if (jsonObject.has("loadAdSuccess")) {
                    BannerEvent.LoadAdSuccess(id)
                } else if (jsonObject.has("loadAdFailure")) {
                    // The value must be an object with a string error. For example
                    // {"loadAdFailure":{}} throws here and is returned as Event.Error.
                    val error = jsonObject.getJSONObject("loadAdFailure").getString("error")
                    BannerEvent.LoadAdFailure(id, error)
                } else if (jsonObject.has("onAdClicked")) {
                    BannerEvent.AdClicked(id)
                } else if (jsonObject.has("notifyAdClosed")) {
                    BannerEvent.NotifyAdClosed(id)
                } else {
                    // Each helper returns null when its factory does not match, and `return it`
                    // leaves invoke on the first hit. Reordering these lines changes which event
                    // wins for a payload two factories could accept.
                    JsonEventParser.parseWithParamsOrNull(id, jsonObject, BannerParamsEventFactory)?.let { return it }
                    JsonEventParser.parseWithDataOrNull(id, jsonObject, BannerDataEventFactory)?.let { return it }
                    JsonEventParser.parseWithFlagOrNull(id, jsonObject, BannerFlagEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, BannerOpenEventFactory)?.let { return it }
                    JsonEventParser.parseWithStateOrNull(id, jsonObject, BannerStateEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, BannerShowEventFactory)?.let { return it }
                    JsonEventParser.parseWithUrlOrNull(id, jsonObject, BannerUrlEventFactory)?.let { return it }
                    // The raw data is appended right after "found" with no separator. For example,
                    // data {} gives the message "No matching events found{}".
                    Event.Error(id, "No matching events found${data}")
                }
            } catch (e: Exception) {
                Event.Error(id, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Same pattern as the banner parser, but with its own fullscreen keys and a longer chain of
     * shared factories.
     */
    private object FullscreenEventParser : (String, String) -> Event {
        // Checks the fullscreen specific keys first, then the shared event parsers.
        override fun invoke(id: String, data: String): Event {
            return try {
                val jsonObject = JSONObject(data)
                if (jsonObject.has("webViewLoadStarted")) {
                    val url = jsonObject.getJSONObject("webViewLoadStarted").getString("url")
                    FullscreenEvent.WebViewLoadStarted(id, url)
                } else if (jsonObject.has("webViewLoadFinished")) {
                    val url = jsonObject.getJSONObject("webViewLoadFinished").getString("url")
                    FullscreenEvent.WebViewLoadFinished(id, url)
                } else if (jsonObject.has("webViewError")) {
                    val message = jsonObject.getJSONObject("webViewError").getString("message")
                    // optInt gives 0 when code is missing or not numeric, while the getString
                    // reads for message and url throw. For example
                    // {"webViewError":{"message":"m","url":"u"}} yields WebViewError with code 0.
                    val errorCode = jsonObject.getJSONObject("webViewError").optInt("code")
                    val url = jsonObject.getJSONObject("webViewError").getString("url")
                    FullscreenEvent.WebViewError(id, message, errorCode, url)
                } else if (jsonObject.has("catalogFrameReload")){
                    val url = jsonObject.getJSONObject("catalogFrameReload").getString("url")
                    // url, params and query are all read with getString, so a catalogFrameReload
                    // payload missing any of them ends as Event.Error.
                    val params = jsonObject.getJSONObject("catalogFrameReload").getString("params")
                    val query = jsonObject.getJSONObject("catalogFrameReload").getString("query")
                    FullscreenEvent.CatalogFrameReload(id, url, params, query)
                } else if (jsonObject.has("setRecoveryParams")) {
                    val params = jsonObject.getJSONObject("setRecoveryParams").getString("params")
                    FullscreenEvent.SetRecoveryParams(id, params)
                } else if (jsonObject.has("setClosable")) {
                    // Both flags are required; if either is absent the whole payload becomes
                    // Event.Error instead of using a default.
                    val isClosable = jsonObject.getJSONObject("setClosable").getBoolean("isClosable")
                    val disableDialog = jsonObject.getJSONObject("setClosable").getBoolean("disableDialog")
                    FullscreenEvent.SetClosable(id, isClosable, disableDialog)
                } else {
                    // The action factory is tried first here. The URL and link factories both go
                    // through parseWithUrlOrNull, so a payload both accept resolves to the URL
                    // event.
                    JsonEventParser.parseOrNull(id, jsonObject, FullscreenActionEventFactory)?.let { return it }
                    JsonEventParser.parseWithParamsOrNull(id, jsonObject, FullscreenParamsEventFactory)?.let { return it }
                    JsonEventParser.parseWithDataOrNull(id, jsonObject, FullscreenDataEventFactory)?.let { return it }
                    JsonEventParser.parseWithFlagOrNull(id, jsonObject, FullscreenFlagEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, FullscreenOpenEventFactory)?.let { return it }
                    JsonEventParser.parseWithStateOrNull(id, jsonObject, FullscreenStateEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, FullscreenShowEventFactory)?.let { return it }
                    JsonEventParser.parseWithUrlOrNull(id, jsonObject, FullscreenUrlEventFactory)?.let { return it }
                    JsonEventParser.parseWithUrlOrNull(id, jsonObject, FullscreenLinkEventFactory)?.let { return it }
                    Event.Error(id, "No matching events found${data}")
                }
            } catch (e: Exception) {
                Event.Error(id, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Used by the browser topic. Its shared chain is shorter than the others and has no params,
     * data or flag factories.
     */
    private object BrowserEventParser : (String, String) -> Event {

        // Checks the browser specific keys first, then the shared event parsers.
        override fun invoke(id: String, data: String): Event {
            return try {
                val jsonObject = JSONObject(data)
                if (jsonObject.has("closeBrowser")) {
                    BrowserEvent.CloseBrowser(id)
                } else if (jsonObject.has("navigationViewChange")) {
                    // All three navigation fields are required. The same nested object is looked
                    // up again for each field.
                    val enableBack =
                        jsonObject.getJSONObject("navigationViewChange").getBoolean("enableBack")
                    val enableForward =
                        jsonObject.getJSONObject("navigationViewChange").getBoolean("enableForward")
                    val title =
                        jsonObject.getJSONObject("navigationViewChange").getString("title")
                    BrowserEvent.NavigationViewChange(id, enableBack, enableForward, title)
                } else if (jsonObject.has("openShareSheet")) {
                    val shareSheetData = jsonObject.getJSONObject("openShareSheet").getString("data")
                    BrowserEvent.OpenShareSheet(id, shareSheetData)
                } else if (jsonObject.has("presentBrowserView")) {
                    BrowserEvent.PresentBrowserView(id)
                } else if (jsonObject.has("presentationStateChange")) {
                    val from =
                        jsonObject.getJSONObject("presentationStateChange").getString("from")
                    val to = jsonObject.getJSONObject("presentationStateChange").getString("to")
                    // Unlike from and to, the URL sits one level deeper under data. If that inner
                    // object is missing, getJSONObject throws and the result is Event.Error.
                    val url = jsonObject.getJSONObject("presentationStateChange")
                        .getJSONObject("data").getString("url")

                    BrowserEvent.PresentationStateChange(id, from, to, url)
                } else {
                    // The browser chain runs action, url, open, show, state, then link, which is a
                    // different order from the banner and fullscreen parsers.
                    JsonEventParser.parseOrNull(id, jsonObject, BrowserActionEventFactory)?.let { return it }
                    JsonEventParser.parseWithUrlOrNull(id, jsonObject, BrowserUrlEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, BrowserOpenEventFactory)?.let { return it }
                    JsonEventParser.parseOrNull(id, jsonObject, BrowserShowEventFactory)?.let { return it }
                    JsonEventParser.parseWithStateOrNull(id, jsonObject, BrowserStateEventFactory)?.let { return it }
                    JsonEventParser.parseWithUrlOrNull(id, jsonObject, BrowserLinkEventFactory)?.let { return it }
                    Event.Error(id, "No matching events found${data}")
                }
            } catch (e: Exception) {
                Event.Error(id, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Only forwards to WebViewMessageHandler.handleMessage. There is no try/catch here, so any
     * failure handling is up to that handler.
     */
    private object WebViewEventParser : (String, String) -> WebViewPresenter {

        override fun invoke(id: String, data: String): WebViewPresenter {
            return WebViewMessageHandler.handleMessage(id, data)
        }
    }
}
