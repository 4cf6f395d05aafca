/*
 * Lists the player milestones a tracker hears. Each is a suspend call, so an implementation may
 * wait or switch threads; DefaultVideoEvents ignores them all.
 */
package com.draratix.android.sdk.tracking

/**
 * Receives the player's video events, for reporting to a measurement session.
 */
internal interface VideoEventTracker {
    suspend fun onLoaded()
    suspend fun onStart()
    suspend fun onFirstQuartile()
    suspend fun onMidpoint()
    suspend fun onThirdQuartile()
    suspend fun onComplete()
    suspend fun onPause()
    suspend fun onResume()
    suspend fun onBufferStart()
    suspend fun onBufferFinish()
    suspend fun onSkip()
    suspend fun onVolumeChange()
    suspend fun onExitFullscreen()
    suspend fun onClick()
    suspend fun onProgress(progressMs: Long)
}
