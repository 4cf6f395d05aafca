/*
 * Forwards video playback callbacks to an open-measurement MediaEvents object, logging each
 * forwarded event at debug level. Start and click use public MediaEvents methods, while quartile,
 * complete, pause, resume and skip each repeat one three-step sequence on mediaEvents.a with a
 * fixed event name. The listed exceptions are logged instead of thrown to the caller. Loaded,
 * buffering, volume, fullscreen-exit and progress callbacks send nothing.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.VideoEventTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.InteractionType
import com.iab.omid.library.jungroup.adsession.media.MediaEvents

/**
 * volume is captured once here and used only by onStart; onVolumeChange is empty, so later changes
 * are not sent.
 */
internal class VideoEvents(
    private val mediaEvents: MediaEvents,
    private val volume: Float
) : VideoEventTracker {

    override suspend fun onLoaded() {}

    /**
     * onStart and onClick catch both IllegalArgumentException and IllegalStateException; the other
     * forwarding methods catch only IllegalStateException.
     */
    override suspend fun onStart() {
        DraraTixLog.d("onStart")
        try {
            mediaEvents.start(volume, 1f)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            // This call, the read of field e and the publish call recur unchanged in all seven
            // event methods below this point; only the event name and log text differ, so an edit
            // to one belongs in all.
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            // The third argument is null in every copy.
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "firstQuartile", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onMidpoint() {
        DraraTixLog.d("onMidPoint")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "midpoint", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "thirdQuartile", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onComplete() {
        DraraTixLog.d("onComplete")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "complete", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onPause() {
        DraraTixLog.d("onPause")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "pause", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onResume() {
        DraraTixLog.d("onResume")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "resume", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Buffer start and finish produce no event.
     */
    override suspend fun onBufferStart() {}

    override suspend fun onBufferFinish() {}

    /**
     * The published name is "skipped", not "skip".
     */
    override suspend fun onSkip() {
        DraraTixLog.d("onSkip")
        try {
            com.iab.omid.library.jungroup.d.c_2.b(mediaEvents.a)
            val publisher = mediaEvents.a.e
            com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "skipped", null)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onVolumeChange() {}

    override suspend fun onExitFullscreen() {}

    /**
     * A click is reported as an InteractionType.CLICK user interaction.
     */
    override suspend fun onClick() {
        DraraTixLog.d("onClick")
        try {
            mediaEvents.adUserInteraction(InteractionType.CLICK)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Progress ticks are ignored; quartiles are sent only through their own callbacks.
     */
    override suspend fun onProgress(progressMs: Long) {}
}
