/*
 * Ties billing to the activity lifecycle. onCreate obtains the BillingHandler, onResume and
 * onPause forward to it, and runOnGLThread posts work to the main looper.
 */
package org.torbezo.billionairestories;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.torbezo.billionairestories.purchase.billing.BillingHandler;

/**
 * The game's activity: billing is connected while it is resumed. There is no renderer here, so
 * the GL thread is the main looper.
 */
public class Taboo extends Activity {

    private BillingHandler billingHandler;
    /**
     * Set by blockGLResume and cleared by every onResume.
     */
    private boolean glResumeBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHandler = BillingHandler.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A blocked resume only clears the block; otherwise the renderer would resume here.
        glResumeBlocked = false;
        billingHandler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        billingHandler.onPause();
    }

    public void runOnGLThread(Runnable task) {
        // The task is posted, never run inline, even when called from the main thread. Under
        // Robolectric it runs when the looper is stepped, one task per runOneTask in
        // GameEngine.next.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public void blockGLResume(boolean block) {
        glResumeBlocked = block;
    }
}
