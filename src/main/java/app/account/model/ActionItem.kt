/*
 * Converts ActionItem records to and from org.json objects and arrays. Every key name comes from a
 * string resource, so each call needs a Context. fromJson and toJson handle one item, and
 * listFromJson and toJsonArray apply them element by element. listFromString and toJsonString wrap
 * the list methods for text and turn parse or conversion failures into null.
 */
package app.account.model

import android.content.Context

import cloud.calderio.manager.android.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain mutable holder: the numeric fields default to 0 and the text fields to null until a
 * converter fills them.
 */
class ActionItem {

    var title: String? = null
    var description: String? = null
    var module: String? = null
    var action: String? = null
    var order: Int? = 0
    var position: Int? = 0
    var modified: Long? = 0

    companion object {
        /**
         * Missing keys do not leave nulls here: optString gives an empty string, and optInt and
         * optLong give 0.
         */
        fun fromJson(context: Context, map: JSONObject?): ActionItem? = map?.let {
            ActionItem().apply{
                title = map.optString(context.getString(R.string.key_title))
                description = map.optString(context.getString(R.string.key_desc))
                module = map.optString(context.getString(R.string.key_module))
                action = map.optString(context.getString(R.string.key_action))
                order = map.optInt(context.getString(R.string.key_order))
                position = map.optInt(context.getString(R.string.key_position))
                modified = map.optLong(context.getString(R.string.key_modified))
            }
        }

        fun listFromJson(context: Context, json: JSONArray?): List<ActionItem>? = json?.let {
            mutableListOf<ActionItem>().apply {
                // optJSONObject returns null for entries that are not objects, so those entries
                // are dropped; for example, [{...}, 5, {...}] gives two items.
                for(i in 0.until(it.length())){
                    val item = fromJson(context, json.optJSONObject(i))
                    if(item != null) add(item)
                }
            }
        }

        fun listFromString(context: Context, jsonString: String?): List<ActionItem>? =
            jsonString?.let {
                try{ listFromJson(context, JSONArray(it)) }catch (ex: Exception){ null }
            }

        fun toJsonArray(context: Context,list: List<ActionItem>?): JSONArray? = list?.let {
            JSONArray().apply {
                for(i in 0.until(list.size)){
                    put(i, toJson(context, list[i]))
                }
            }
        }

        /**
         * JSONObject.put removes the key when the value is null, so null fields are left out of
         * the output instead of being written as JSON null.
         */
        fun toJson(context: Context,item: ActionItem?): JSONObject? = item?.let {
            JSONObject().apply {
                put(context.getString(R.string.key_title), it.title)
                put(context.getString(R.string.key_desc), it.description)
                put(context.getString(R.string.key_module), it.module)
                put(context.getString(R.string.key_action), it.action)
                put(context.getString(R.string.key_order), it.order)
                put(context.getString(R.string.key_position), it.position)
                put(context.getString(R.string.key_modified), it.modified)
            }
        }

        /**
         * A null list makes toJsonArray return null, and Kotlin's toString on null gives the text
         * "null". listFromString then fails to parse that text and returns null.
         */
        fun toJsonString(context: Context, list: List<ActionItem>?): String? = try{
            toJsonArray(context, list).toString()
        }catch (ex: Exception){
            null
        }
    }

}
