/*
 * Adds two operations to an OmSession that act on the library ad session it holds. registerAdView
 * reads that session once and casts it to l_2. When its g flag is false and the view differs by
 * identity, it wraps the view into d, resets the publisher's e and d, and clears d on each other
 * registered session whose b() is the same view. registerFriendlyObstruction goes through the
 * public addFriendlyObstruction call.
 */
package com.draratix.android.sdk.om

import android.view.View
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.l_2
import java.util.Collections

/**
 * Does nothing without a session or after finishSession. Passing the view that is already
 * registered (same instance) changes nothing.
 */
internal fun OmSession.registerAdView(adView: View) {
    val adSession = getAdSession()
    if (adSession != null) {
        // Throws ClassCastException if the ad session is of any other AdSession type.
        val session = adSession as l_2
        if (!session.g) {
            com.iab.omid.library.jungroup.d.c_2.a(adView, "AdView is null")
            if (session.b() !== adView) {
                session.d = com.iab.omid.library.jungroup.e.a_2(adView)
                val publisher = session.e
                // Runs only when the view actually changes.
                publisher.e = System.nanoTime()
                publisher.d = com.iab.omid.library.jungroup.publisher.a_2.a_3.AD_STATE_IDLE
                // Wraps the library's collection without copying it, so the loop sees the
                // collection as it stands at each step.
                val collection = Collections.unmodifiableCollection(com.iab.omid.library.jungroup.b.a_2.c.a)
                if (collection != null && !collection.isEmpty()) {
                    // other sessions still holding the same view let go of it
                    for (other in collection) {
                        // Identity comparison: a different view instance that is equal by equals()
                        // is left alone.
                        if (other !== session && other.b() === adView) {
                            other.d.clear()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Does nothing without a session. The reason is always passed as null. Only
 * IllegalArgumentException is caught and logged.
 */
internal fun OmSession.registerFriendlyObstruction(
    friendlyObstruction: View,
    purpose: FriendlyObstructionPurpose
) {
    try {
        with(getAdSession()) {
            this?.addFriendlyObstruction(
                friendlyObstruction,
                purpose,
                null
            )
        }
    } catch (e: IllegalArgumentException) {
        // localizedMessage may be null, which prints as null.
        DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
    }
}
