// Stand-in for the Open Measurement SDK: a session's publisher over the ad's WebView.
package com.iab.omid.library.jungroup.publisher;

import android.webkit.WebView;

public final class a_2 {
    public enum a_3 { AD_STATE_IDLE }

    private WebView webView;
    /** The ad's state, and when (System.nanoTime) it was last set. */
    public a_3 d = a_3.AD_STATE_IDLE;
    public long e;

    public a_2(WebView webView) {
        this.webView = webView;
    }

    public WebView c() {
        return webView;
    }

    /** Lets go of the WebView once the session is finished. */
    public void b() {
        webView = null;
    }
}
