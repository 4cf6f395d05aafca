/*
 * Turns a JSON payload into a typed event by key lookup. A factory pairs a top-level key with a
 * constructor; each helper tests for that key and, for value factories, reads one named field from
 * the object under it. A null result lets a caller try factories in turn.
 */
package com.draratix.android.sdk.bus

import org.json.JSONObject

/** Builds the event that a payload carries under [key], with no fields. */
internal abstract class EventFactory(val key: String, val create: (id: String) -> Event)

/** Builds the event that a payload carries under [key], from one field of the object there. */
internal abstract class ValueEventFactory<T>(val key: String, val create: (id: String, value: T) -> Event)

/**
 * The parsers shared by the topics: each returns null unless the payload has the factory's key,
 * else the factory's event, read from the object under that key. A missing field throws.
 */
internal object JsonEventParser {

    /**
     * Only the key's presence counts: {"show": null} and {"show": {}} both build Show.
     */
    fun parseOrNull(id: String, json: JSONObject, factory: EventFactory): Event? =
        if (json.has(factory.key)) factory.create(id) else null

    /**
     * With BannerParamsEventFactory and id b1, {"setParams": {"params": "x"}} gives SetParams(b1,
     * x).
     */
    fun parseWithParamsOrNull(id: String, json: JSONObject, factory: ValueEventFactory<String>) =
        parseWithOrNull(id, json, factory) { getString("params") }

    fun parseWithDataOrNull(id: String, json: JSONObject, factory: ValueEventFactory<String>) =
        parseWithOrNull(id, json, factory) { getString("data") }

    fun parseWithFlagOrNull(id: String, json: JSONObject, factory: ValueEventFactory<Boolean>) =
        parseWithOrNull(id, json, factory) { getBoolean("flag") }

    fun parseWithStateOrNull(id: String, json: JSONObject, factory: ValueEventFactory<String>) =
        parseWithOrNull(id, json, factory) { getString("state") }

    fun parseWithUrlOrNull(id: String, json: JSONObject, factory: ValueEventFactory<String>) =
        parseWithOrNull(id, json, factory) { getString("url") }

    /**
     * getJSONObject throws JSONException when the key holds anything but an object, and read
     * throws the same way when its field is absent.
     */
    private inline fun <T> parseWithOrNull(
        id: String,
        json: JSONObject,
        factory: ValueEventFactory<T>,
        read: JSONObject.() -> T
    ): Event? = if (json.has(factory.key)) factory.create(id, json.getJSONObject(factory.key).read()) else null
}
