/*
 * Robolectric tests for OmSessionImpl that read what a session sends to its WebView:
 * RecordingWebView captures every evaluated script, and published() splits each into the name and
 * JSON argument of a measurementBridge.publish call. start builds a session from a JSON string
 * with forVideo and optional customData, starts it on the WebView and records it so the @After
 * method can finish it. The checks cover the startSession payload, video events through
 * VideoEvents, the 256-character customData limit, friendly obstructions, repeated finish and
 * events sent after finish.
 */
package com.draratix.android.sdk.om

import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.view.View
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.l_2
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.b.a_2
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OmSessionTest {

    /** Keeps every script, where Robolectric's WebView keeps only the last. */
    private class RecordingWebView : WebView(RuntimeEnvironment.getApplication()) {
        val scripts = mutableListOf<String>()
        /**
         * Skips super, so no script actually runs and resultCallback is never called.
         */
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
        }
    }

    private val webView = RecordingWebView()
    private val sessions = mutableListOf<OmSessionImpl>()

    private fun start(sessionData: String) =
        OmSessionImpl(Partner.createPartner("DraraTix", "1.0"), sessionData)
            .also { sessions += it; it.startSession(webView) }

    /** (event name, JSON argument) of each bridge call published to the WebView. */
    private fun published() = webView.scripts.map {
        // matchEntire with !! makes any script that is not a publish call fail the test; the
        // greedy (.*) takes everything up to the last closing parenthesis as the argument.
        val (name, data) = Regex("""measurementBridge\.publish\("(\w+)",(.*)\)""").matchEntire(it)!!.destructured
        name to data
    }

    /**
     * single fails unless exactly one startSession was published.
     */
    private fun startData() = JSONObject(published().single { it.first == "startSession" }.second)

    private fun errors() = ShadowLog.getLogsForTag("DraraTix").filter { it.type == Log.ERROR }.map { it.msg }

    /**
     * Sessions from every test are finished, the too-long one included even though it has no ad
     * session, so none stays open into the next test.
     */
    @After
    fun finishSessions() = sessions.forEach { it.finishSession() }

    @Test
    fun startSessionPublishesOwnersAndCustomData() {
        // forVideo true makes both owners JAVASCRIPT; customData comes back under
        // customReferenceData.
        start("""{"forVideo":true,"customData":"abc"}""")

        val data = startData()
        assertEquals("JAVASCRIPT", data.getString("impressionOwner"))
        assertEquals("JAVASCRIPT", data.getString("mediaEventsOwner"))
        assertEquals("abc", data.getString("customReferenceData"))
    }

    @Test
    fun videoEventsPublishQuartileAndSkip() = runBlocking {
        val session = start("""{"forVideo":true}""")
        val events = VideoEvents(MediaEvents.createMediaEvents(session.getAdSession()), 0.5f)

        // Each call publishes one event after startSession, in call order: onFirstQuartile as
        // firstQuartile, onSkip as skipped.
        events.onFirstQuartile()
        events.onSkip()

        assertEquals(listOf("startSession", "firstQuartile", "skipped"), published().map { it.first })
    }

    @Test
    fun noVideoLeavesMediaEventsUnowned() {
        start("""{"forVideo":false}""")

        assertEquals("NONE", startData().getString("mediaEventsOwner"))
    }

    @Test
    fun customDataOver256CharactersIsLoggedAndStartsNothing() {
        // 257 characters is one over the limit: no ad session, nothing published, one error
        // logged; only the message ending is checked.
        val tooLong = start("""{"forVideo":true,"customData":"${"x".repeat(257)}"}""")

        assertNull(tooLong.getAdSession())
        assertTrue(published().isEmpty())
        assertTrue(errors().single().endsWith("CustomReferenceData is greater than 256 characters"))

        // Exactly 256 characters is accepted and published whole, so the limit is inclusive.
        start("""{"forVideo":true,"customData":"${"x".repeat(256)}"}""")
        assertEquals(256, startData().getString("customReferenceData").length)
    }

    @Test
    fun friendlyObstructionsAreAddedRemovedAndCleared() {
        val session = start("""{"forVideo":true}""")
        val obstructions = (session.getAdSession() as l_2).c
        val close = View(RuntimeEnvironment.getApplication())
        val skip = View(RuntimeEnvironment.getApplication())

        // A null description is accepted; two distinct views give 2, removing one leaves 1 and
        // clear leaves none.
        session.addFriendlyObstruction(close, FriendlyObstructionPurpose.OTHER, "close button")
        session.addFriendlyObstruction(skip, FriendlyObstructionPurpose.OTHER, null)
        assertEquals(2, obstructions.size)
        session.removeFriendlyObstruction(close)
        assertEquals(1, obstructions.size)
        session.clearFriendlyObstructions()
        assertTrue(obstructions.isEmpty())
    }

    @Test
    fun finishSessionPublishesOnceAndEmptiesTheRegistry() {
        val session = start("""{"forVideo":true}""")

        // The second call publishes nothing more, so only one finishSession appears and
        // getAdSession is null afterwards.
        session.finishSession()
        session.finishSession()

        assertEquals(listOf("startSession", "finishSession"), published().map { it.first })
        assertNull(session.getAdSession())
        assertTrue(a_2.c.a.isEmpty() && a_2.c.b.isEmpty())
    }

    @Test
    fun videoEventsAfterFinishAreDroppedAndLogged() = runBlocking {
        val session = start("""{"forVideo":true}""")
        val events = VideoEvents(MediaEvents.createMediaEvents(session.getAdSession()), 0.5f)
        session.finishSession()

        // After finish neither call publishes; each logs one error naming its event.
        events.onFirstQuartile()
        events.onSkip()

        assertEquals(listOf("startSession", "finishSession"), published().map { it.first })
        assertEquals(
            listOf("firstQuartile", "skipped").map { "Error notifying video $it with error msg - AdSession is finished" },
            errors()
        )
    }
}
