/*
 * Builds and holds an open-measurement ad session for a WebView ad, configured from the JSON
 * string given at construction. startSession parses that JSON, creates the session in the
 * adSession field and then registers the view. The obstruction and finish methods reuse the
 * interface's default bodies, which read the field through getAdSession and do nothing while it is
 * null; finishSession's default ends with setAdSession(null).
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.tracking.VideoEventTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.optStringOrNull
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.AdSessionContextType
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import org.json.JSONException
import org.json.JSONObject

internal class OmSessionImpl(
    private val omPartner: Partner,
    private val sessionData: String
) : OmSession {

    @Throws(JSONException::class)
    override fun startSession(adView: View) {
        // JSONException from a malformed string or a missing or non-boolean forVideo reaches the
        // caller before any session is created.
        val sessionAdView = with(JSONObject(sessionData)) {
            val forVideo = getBoolean("forVideo")
            val customData = optStringOrNull("customData")

            val impressionOwner = Owner.JAVASCRIPT
            // For example, {"forVideo":false} gives Owner.NONE, while true gives Owner.JAVASCRIPT.
            val mediaEventsOwner = if (forVideo) Owner.JAVASCRIPT else Owner.NONE

            // This cast is outside the try, so a view that is not a WebView throws
            // ClassCastException to the caller.
            val webView = adView as WebView
            try {
                com.iab.omid.library.jungroup.d.c_2.a(omPartner, "Partner is null")
                com.iab.omid.library.jungroup.d.c_2.a(webView, "WebView is null")
                // A 257-character customData is rejected; the catch below logs it, adSession keeps
                // its previous value, and the view is still registered.
                if (customData != null && customData.length > 256) {
                    throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
                }
                val adSessionContext = AdSessionContext(
                    omPartner, webView, null, null, null, customData,
                    AdSessionContextType.HTML
                )

                val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.DEFINED_BY_JAVASCRIPT,
                    ImpressionType.DEFINED_BY_JAVASCRIPT,
                    impressionOwner, mediaEventsOwner, false
                )
                adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
            }

            // The block returns adView, which is registered below.
            adView
        }

        // Runs even when session creation failed; the ?. call then skips the final step if
        // adSession is null.
        registerAdView(sessionAdView)
        adSession?.a()
    }

    override fun clearFriendlyObstructions() {
        super.clearFriendlyObstructions()
    }

    override fun removeFriendlyObstruction(friendlyObstruction: View) {
        super.removeFriendlyObstruction(friendlyObstruction)
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?
    ) {
        registerFriendlyObstruction(friendlyObstruction, purpose)
    }

    override fun setAdSession(adSession: AdSession?) {
        this.adSession = adSession
    }

    override fun finishSession() {
        super.finishSession()
    }

    override fun getAdSession(): AdSession? = adSession

    override fun createVideoEvents(volume: Float): VideoEventTracker = DefaultVideoEvents()

    /**
     * Null until startSession succeeds or setAdSession is called.
     */
    private var adSession: AdSession? = null
}
