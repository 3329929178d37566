/*
 * Maps Product records between org.json objects and Android Bundles. JSON is only read, as a
 * single object or an array, while a Bundle is both written and read for one product. All key
 * names come from string resources, so every conversion needs a Context. The two read paths fill
 * missing values differently, so a product can differ depending on which path built it.
 */
package app.account.model

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import app.http.JsonListUtils

import org.json.JSONArray
import org.json.JSONObject

class Product {

    var id: Int? = 0
    var code: String? = null
    var title: String? = null
    var description: String? = null
    var currency: String? = null
    var monthlyPrice: Double? = null
    var yearlyPrice: Double? = null
    var features: List<String>? = null
    var permissions: List<String>? = null

    /**
     * Null id and prices are written as 0, and null lists as empty ArrayLists, so reading this
     * Bundle back gives empty lists rather than null.
     */
    fun toBundle(context: Context) = Bundle().apply {
        putInt(context.getString(R.string.key_id), id?:0)
        putString(context.getString(R.string.key_title),title)
        putString(context.getString(R.string.key_desc),description)
        putString(context.getString(R.string.key_code),code)
        putDouble(context.getString(R.string.key_price_monthly),monthlyPrice?:0.0)
        putDouble(context.getString(R.string.key_price_yearly),yearlyPrice?:0.0)
        putString(context.getString(R.string.key_currency),currency)
        putStringArrayList(context.getString(R.string.key_features),ArrayList(features?:emptyList()))
        putStringArrayList(context.getString(R.string.key_permissions),ArrayList(permissions?:emptyList()))
    }

    companion object {
        fun fromBundle(context: Context, bundle: Bundle?): Product? = bundle?.let { bundle ->
            Product().apply {
                // Absent keys read as 0 for the id, 0.0 for prices, and null for strings and
                // lists.
                id = bundle.getInt(context.getString(R.string.key_id))
                title = bundle.getString(context.getString(R.string.key_title))
                description = bundle.getString(context.getString(R.string.key_desc))
                code = bundle.getString(context.getString(R.string.key_code))
                currency = bundle.getString(context.getString(R.string.key_currency))
                monthlyPrice = bundle.getDouble(context.getString(R.string.key_price_monthly))
                yearlyPrice = bundle.getDouble(context.getString(R.string.key_price_yearly))
                features = bundle.getStringArrayList(context.getString(R.string.key_features))
                permissions = bundle.getStringArrayList(context.getString(R.string.key_permissions))
            }
        }

        fun fromJson(context: Context, map: JSONObject?): Product? {
            if (map == null) return null
            return Product().apply {
                id = map.optInt(context.getString(R.string.key_id))
                code = map.optString(context.getString(R.string.key_code))
                title = map.optString(context.getString(R.string.key_title))
                description = map.optString(context.getString(R.string.key_desc))
                currency = map.optString(context.getString(R.string.key_currency))
                // optDouble gives NaN for a missing price. The ?: 0.0 in toBundle does not catch
                // NaN, so it passes into the Bundle unchanged.
                monthlyPrice = map.optDouble(context.getString(R.string.key_price_monthly))
                yearlyPrice = map.optDouble(context.getString(R.string.key_price_yearly))
                features = JsonListUtils.jsonToList(context, map.optJSONArray(context.getString(R.string.key_features)))
                permissions = JsonListUtils.jsonToList(context, map.optJSONArray(context.getString(R.string.key_permissions)))
            }
        }

        fun listFromJson(context: Context, list: JSONArray?): List<Product>? {
            if (list == null) return null
            return mutableListOf<Product>().apply {
                var index = 0
                // Entries that are not JSON objects come back null from optJSONObject and are
                // skipped, so the result can be shorter than the array.
                while (index < list.length()) {
                    val product = fromJson(context, list.optJSONObject(index))
                    if (product != null) add(product)
                    index++
                }
            }
        }
    }

}
