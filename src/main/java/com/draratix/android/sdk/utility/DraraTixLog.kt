/*
 * Under Robolectric these calls reach stdout once ShadowLog.stream is set, as SdkExample does.
 */
package com.draratix.android.sdk.utility

import android.util.Log

/**
 * The SDK's logger: every message goes to logcat under one tag.
 */
internal object DraraTixLog {

    private const val TAG = "DraraTix"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
