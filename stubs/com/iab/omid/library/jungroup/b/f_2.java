// Stand-in for the Open Measurement SDK: publishes an event to an ad's WebView as a bridge call.
package com.iab.omid.library.jungroup.b;

import android.webkit.WebView;
import org.json.JSONObject;

public final class f_2 {
    public static final f_2 a = new f_2();

    public void a(WebView webView, String name) {
        a(webView, name, (JSONObject) null);
    }

    /** Evaluates measurementBridge.publish("name",data) in the WebView. */
    public void a(WebView webView, String name, JSONObject data) {
        webView.evaluateJavascript(
                "measurementBridge.publish(" + JSONObject.quote(name) + "," + data + ")", null);
    }
}
