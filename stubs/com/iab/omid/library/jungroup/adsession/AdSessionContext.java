// Stand-in for the Open Measurement SDK: the partner, the ad's WebView and the custom reference data.
package com.iab.omid.library.jungroup.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final String customReferenceData;

    /** The three arguments the callers pass as null are not used. */
    public AdSessionContext(Partner partner, WebView webView, Object unused3, Object unused4,
            Object unused5, String customReferenceData, AdSessionContextType type) {
        this.partner = partner;
        this.webView = webView;
        this.customReferenceData = customReferenceData;
    }
}
