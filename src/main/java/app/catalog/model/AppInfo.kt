/*
 * AppInfo holds one catalog app's metadata and converts it between three forms: an org.json
 * JSONObject, an Android Bundle and the object itself. Every JSON and Bundle key is read from
 * string resources, so the Context passed to each converter supplies the names, and toBundle and
 * fromBundle must resolve the same resources to round-trip. Scalar fields travel as Bundle
 * primitives or strings. The three Gson trees (config, settings, overrides) travel as JSON text
 * written and parsed by NetworkConfig.gson. listFromJson runs each JSONArray element through
 * fromJson and drops the ones that yield no app.
 */
package app.catalog.model

import android.content.Context
import android.os.Bundle
import app.core.NetworkConfig
import cloud.calderio.manager.android.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents an app in the catalog.
 */
class AppInfo {
    /**
     * Plain text fields; toBundle stores them as they are, null included, and fromBundle reads
     * null back for any key the Bundle lacks.
     */
    var name: String? = null
    var description: String? = null
    var keywords: String? = null

    /**
     * Gson reads and writes this field under the JSON key package, but the converters in this
     * class ignore the annotation and use the key_package resource instead.
     */
    @SerializedName("package")
    var packageName: String? = null
    var version: String? = null
    var url: String? = null
    var hash: String? = null
    var icon: String? = null

    // Complex types.
    var config: JsonArray? = null
    /**
     * Like config, these are Gson trees rather than typed fields; settings and overrides are
     * parsed as JSON objects, whereas config is parsed as a JSON array.
     */
    var settings: JsonObject? = null
    var overrides: JsonObject? = null

    /**
     * These fields are nullable but start with non-null defaults; toBundle turns any null into 0,
     * 0L or false because Bundle primitive slots cannot hold null, so a null never survives a
     * Bundle round trip.
     */
    var type: Int? = 0
    var size: Long? = 0L
    var pending: Boolean? = false
    var installed: Boolean? = false
    var owned: Boolean? = false
    var modified: Long? = 0L

    /**
     * Builds a Bundle keyed by resource strings; numeric and boolean nulls become 0, 0L or false,
     * and each Gson tree becomes its JSON text, or a null string when the tree is absent, which
     * fromBundle checks before parsing.
     */
    @Suppress("StringFormatInvalid")
    fun toBundle(context: Context): Bundle {
        val data = Bundle().apply {
            putString(context.getString(R.string.key_name), name)
            putString(context.getString(R.string.key_desc), description)
            putString(context.getString(R.string.key_keywords), keywords)
            putString(context.getString(R.string.key_package), packageName)
            putString(context.getString(R.string.key_version), version)
            putString(context.getString(R.string.key_url), url)
            putInt(context.getString(R.string.key_type), type ?: 0)
            putString(context.getString(R.string.key_hash), hash)
            putString(context.getString(R.string.key_icon), icon)

            // The this@AppInfo qualifier makes the read target the AppInfo field while Bundle is
            // the apply receiver.
            putLong(context.getString(R.string.key_size), this@AppInfo.size ?: 0L)
            putBoolean(context.getString(R.string.key_pending), pending ?: false)
            putBoolean(context.getString(R.string.key_installed), installed ?: false)
            putBoolean(context.getString(R.string.key_owned), owned ?: false)
            putLong(context.getString(R.string.key_modified), modified ?: 0L)

            // fromBundle must parse this string back with the matching TypeToken, JsonArray for
            // config and JsonObject for the other two.
            putString(
                context.getString(R.string.key_config),
                if (config == null) null else NetworkConfig.gson.toJson(config)
            )

            putString(
                context.getString(R.string.key_settings),
                if (settings == null) null else NetworkConfig.gson.toJson(settings)
            )

            putString(
                context.getString(R.string.key_overrides),
                if (overrides == null) null else NetworkConfig.gson.toJson(overrides)
            )
        }
        return data
    }

    /**
     * Provides parsers for data structures.
     */
    companion object {
        /**
         * Parses a JSON object into an AppInfo.
         */
        @Suppress("MoveVariableDeclarationIntoWhen", "StringFormatInvalid")
        fun fromJson(context: Context, json: JSONObject?): AppInfo? {
            // Handle empty data scenario.
            if (json == null)
                return null

            // Map the data elements
            val app = AppInfo()
            // org.json supplies defaults for missing keys: "" for text, 0 for type and size, false
            // for the flags, so none of these fields is null after parsing.
            app.apply {
                name =
                    json.optString(context.getString(R.string.key_name))
                description =
                    json.optString(context.getString(R.string.key_desc))
                keywords =
                    json.optString(context.getString(R.string.key_keywords))
                packageName =
                    json.optString(context.getString(R.string.key_package))
                version =
                    json.optString(context.getString(R.string.key_version))
                url =
                    json.optString(context.getString(R.string.key_url))
                type =
                    json.optInt(context.getString(R.string.key_type))
                icon =
                    json.optString(context.getString(R.string.key_icon))
                size =
                    json.optLong(context.getString(R.string.key_size))
                pending =
                    json.optBoolean(context.getString(R.string.key_pending))
                installed =
                    json.optBoolean(context.getString(R.string.key_installed))
                owned =
                    json.optBoolean(context.getString(R.string.key_owned))
                hash =
                    json.optString(context.getString(R.string.key_hash))
                modified = json.optLong(context.getString(R.string.key_modified), 0L)
            }

            // Handle complex data.
            val config = json.optString(context.getString(R.string.key_config))
            val settings = json.optString(context.getString(R.string.key_settings))
            val overrides = json.optString(context.getString(R.string.key_overrides))
            // optString returns a nested array or object in its text form, so a value stored as
            // raw JSON such as [1,2] or as a JSON-encoded string both become text that Gson parses
            // into a tree; text that is not valid JSON makes Gson throw, and nothing here catches
            // it.
            app.config =
                if (config == null) null else NetworkConfig.gson.fromJson(config, object : TypeToken<JsonArray>() {}.type)
            app.settings =
                if (settings == null) null else NetworkConfig.gson.fromJson(settings, object : TypeToken<JsonObject>() {}.type)
            app.overrides =
                if (overrides == null) null else NetworkConfig.gson.fromJson(overrides, object : TypeToken<JsonObject>() {}.type)
            return app
        }

        /**
         * Parses an array of JSON objects into a list of AppInfo objects.
         */
        fun listFromJson(context: Context, array: JSONArray?): List<AppInfo>? {
            // A null array gives null, while an empty array gives an empty list.
            if (array == null)
                return null

            // Handle list of data entities.
            val list = mutableListOf<AppInfo>()
            for (i in 0 until array.length()) {
                // optJSONObject yields null for an element that is not an object, and fromJson
                // then returns null, so for [{...}, 5, {...}] the list holds two apps.
                val app = fromJson(context, array.optJSONObject(i))
                if (app != null)
                    list.add(app)
            }
            return list
        }

        /**
         * Parse an AppInfo from a bundle.
         */
        fun fromBundle(context: Context, data: Bundle?): AppInfo? {
            // Reads back each key that toBundle writes; getString gives null, and getInt, getLong
            // and getBoolean give 0, 0L or false, for keys the Bundle lacks.
            if (data != null) {
                val app = AppInfo().apply {
                    name = data.getString(context.getString(R.string.key_name))
                    description = data.getString(context.getString(R.string.key_desc))
                    keywords = data.getString(context.getString(R.string.key_keywords))
                    packageName = data.getString(context.getString(R.string.key_package))
                    version = data.getString(context.getString(R.string.key_version))
                    url = data.getString(context.getString(R.string.key_url))
                    type = data.getInt(context.getString(R.string.key_type))
                    icon = data.getString(context.getString(R.string.key_icon))
                    size = data.getLong(context.getString(R.string.key_size))
                    pending = data.getBoolean(context.getString(R.string.key_pending))
                    installed = data.getBoolean(context.getString(R.string.key_installed))
                    owned = data.getBoolean(context.getString(R.string.key_owned))
                    hash = data.getString(context.getString(R.string.key_hash))
                    modified = data.getLong(context.getString(R.string.key_modified), 0L)
                }

                // Handle complex data.
                val config = data.getString(context.getString(R.string.key_config))
                val settings = data.getString(context.getString(R.string.key_settings))
                val overrides = data.getString(context.getString(R.string.key_overrides))
                // A null string here means toBundle saw a null tree or the key is absent, so the
                // field stays null and Gson is not called.
                app.config =
                    if (config == null)
                        null
                    else
                        NetworkConfig.gson.fromJson(config, object : TypeToken<JsonArray>() {}.type)
                app.settings =
                    if (settings == null)
                        null
                    else
                        NetworkConfig.gson.fromJson(settings, object : TypeToken<JsonObject>() {}.type)
                app.overrides =
                    if (overrides == null)
                        null
                    else
                        NetworkConfig.gson.fromJson(overrides, object : TypeToken<JsonObject>() {}.type)

                // Return the constructed object.
                return app
            }
            // A null Bundle gives null without reading any keys.
            return null
        }
    }
}
