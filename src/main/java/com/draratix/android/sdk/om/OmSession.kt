package com.draratix.android.sdk.om

import android.view.View
import com.draratix.android.sdk.tracking.VideoEventTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.l_2
import org.json.JSONException

/**
 * The default methods cast getAdSession() to l_2, so an AdSession of any other class throws
 * ClassCastException here. Each method does nothing when there is no session.
 */
internal interface OmSession {

    /**
     * Starts the [OmSession] for the specified ad view.
     *
     * @param adView The WebView containing the ad.
     */
    @Throws(
        JSONException::class
    )
    fun startSession(adView: View)

    /**
     * Removes all registered friendly obstructions.
     */
    fun clearFriendlyObstructions() {
        // Does nothing once session.g is true, which finishSession sets, so clearing after finish
        // has no effect.
        val adSession = getAdSession()
        if (adSession != null) {
            val session = adSession as l_2
            if (!session.g) {
                session.c.clear()
            }
        }
    }

    /**
     * Removes a previously registered friendly obstruction.
     * @param friendlyObstruction The view that should no longer be omitted from the measurement.
     */
    fun removeFriendlyObstruction(friendlyObstruction: View) {
        // Only IllegalArgumentException is caught and logged. Any other exception reaches the
        // caller.
        try {
            val adSession = getAdSession()
            if (adSession != null) {
                val session = adSession as l_2
                if (!session.g) {
                    if (friendlyObstruction == null) {
                        throw IllegalArgumentException("FriendlyObstruction is null")
                    }
                    // A view that was never registered gives null and nothing is removed.
                    val obstruction = session.a(friendlyObstruction)
                    if (obstruction != null) {
                        session.c.remove(obstruction)
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Registers a view that should not be part of the measurement.
     * @param friendlyObstruction The view that should not be part of the measurement.
     * @param purpose The purpose for which the view should be omitted.
     * @param reason The optional publisher-provided reason; not passed on to the ad session.
     */
    fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?
    )

    fun setAdSession(adSession: AdSession?)

    /**
     * Finishes the [OmSession].
     */
    fun finishSession() {
        val adSession = getAdSession()
        if (adSession != null) {
            val session = adSession as l_2
            // The teardown runs at most once per session. Later calls skip straight to
            // setAdSession(null).
            if (!session.g) {
                session.d.clear()
                if (!session.g) {
                    session.c.clear()
                }
                // Set before the registry is updated. Clear, remove and register all check this
                // flag and become no-ops after it.
                session.g = true
                com.iab.omid.library.jungroup.b.f_2.a.a(session.e.c(), "finishSession")
                val registry = com.iab.omid.library.jungroup.b.a_2.c
                // Read before the two removals. Comparing it with the value after them limits the
                // shared teardown to the step from some active sessions to none.
                val hadActiveSessions = registry.b()
                registry.a.remove(session)
                registry.b.remove(session)
                // the last active session is gone, so the shared tracking is torn down
                if (hadActiveSessions && !registry.b()) {
                    val manager = com.iab.omid.library.jungroup.b.g_2.a()
                    val walker = com.iab.omid.library.jungroup.walking.b_2.g
                    val handler = com.iab.omid.library.jungroup.walking.b_2.i
                    if (handler != null) {
                        handler.removeCallbacks(com.iab.omid.library.jungroup.walking.b_2.k)
                        com.iab.omid.library.jungroup.walking.b_2.i = null
                    }
                    walker.a.clear()
                    com.iab.omid.library.jungroup.walking.b_2.h.post(
                        com.iab.omid.library.jungroup.walking.a_2(walker)
                    )
                    val stateHolder = com.iab.omid.library.jungroup.b.b_2.d
                    stateHolder.a = false
                    stateHolder.b = false
                    stateHolder.c = null
                    val contentObserver = manager.d
                    contentObserver.a.contentResolver.unregisterContentObserver(contentObserver)
                }
                session.e.b()
                session.e = null
            }
        }

        // Runs on every call, even with no session or one that was already finished.
        setAdSession(null)
    }

    fun getAdSession(): AdSession?

    /**
     * Creates the [VideoEventTracker] instance with the SDK's version of the
     * video events interface.
     */
    fun createVideoEvents(volume: Float): VideoEventTracker
}
