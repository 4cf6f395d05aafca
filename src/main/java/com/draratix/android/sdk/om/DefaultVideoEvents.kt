/*
 * Implements every VideoEventTracker handler as an empty suspend function, so a caller can invoke
 * any of them in any order without checks; none of them suspends, records anything or throws.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.VideoEventTracker

/**
 * The tracker of HTML sessions: the ad's JavaScript reports media events itself, so every handler
 * does nothing.
 */
internal class DefaultVideoEvents : VideoEventTracker {
    override suspend fun onLoaded() {}
    override suspend fun onStart() {}
    override suspend fun onFirstQuartile() {}
    override suspend fun onMidpoint() {}
    override suspend fun onThirdQuartile() {}
    override suspend fun onComplete() {}
    override suspend fun onPause() {}
    override suspend fun onResume() {}
    override suspend fun onBufferStart() {}
    override suspend fun onBufferFinish() {}
    override suspend fun onSkip() {}
    override suspend fun onVolumeChange() {}
    override suspend fun onExitFullscreen() {}
    override suspend fun onClick() {}
    /**
     * progressMs is ignored, so any value, negative included, is accepted.
     */
    override suspend fun onProgress(progressMs: Long) {}
}
