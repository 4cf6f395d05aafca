/*
 * Lets the bus expose objects to page JavaScript without depending on WebView itself.
 */
package com.draratix.android.sdk.core.js

/**
 * Where the SDK's JavaScript runs: an object added here is reachable from JS under [name].
 */
internal interface JsEngine {

    fun addJavascriptInterface(obj: Any, name: String)
}
