/*
 * Lets EventTopic keep every topic's events in one flow type, while each subtype carries the id of
 * the instance that posted it.
 */
package com.draratix.android.sdk.bus

/**
 * Base of every event the bus parses; [id] is the instance id JS posted it for.
 */
internal abstract class Event {

    abstract val id: String

    /** What a parser yields for a payload it cannot read: logged, never delivered. */
    data class Error(override val id: String, val message: String) : Event()
}
