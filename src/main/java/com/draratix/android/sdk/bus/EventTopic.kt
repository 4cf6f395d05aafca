/*
 * Keeps one hot flow per placement in a concurrent map. A flow is created on first use by either a
 * subscriber or a poster, so both reach the same flow whichever comes first.
 */
package com.draratix.android.sdk.bus

import com.draratix.android.sdk.core.js.JsEngine
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * One topic of the bus, named as JS names it: [post] parses an update with [parser] and emits the
 * event to the flow of its placement. The flows replay nothing, so a subscriber gets only what is
 * posted after it subscribed. The topic needs neither the engine nor the scope the bus hands it.
 */
internal class EventTopic(
    val name: String,
    private val parser: (String, String) -> Event,
    jsEngine: JsEngine,
    scope: CoroutineScope
) {

    private val flows = ConcurrentHashMap<String, MutableSharedFlow<Event>>()

    /** The flow of [placement], typed as the caller's topic events. */
    @Suppress("UNCHECKED_CAST")
    fun <T> events(placement: String): SharedFlow<T> = flow(placement) as SharedFlow<T>

    /** An [Event.Error] is logged and not emitted: a subscriber typed to the topic cannot take it. */
    suspend fun post(placement: String, instanceId: String, data: String) {
        // emit on a flow with no buffer suspends until every current subscriber has taken the
        // event. With no subscriber it returns at once and the event is lost.
        when (val event = parser(instanceId, data)) {
            is Event.Error -> DraraTixLog.e(event.message)
            else -> flow(placement).emit(event)
        }
    }

    private fun flow(placement: String) = flows.getOrPut(placement) { MutableSharedFlow() }
}
