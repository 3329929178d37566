/*
 * Holds one billing plan read from JSON, where each JSON key name comes from a string resource
 * looked up through the given Context. PlanParser.parse fills a Plan from one object, and
 * parseList runs parse on each element of an array. Both therefore need a Context whose resources
 * define those keys.
 */
package app.billing.plan

import android.content.Context
import cloud.calderio.manager.android.R
import org.json.JSONArray
import org.json.JSONObject

class Plan {
    var planId: Int? = 0
    var title: String? = null
    var description: String? = null

    // Parsed but not stored
    fun setType(type: String?) {

    }

    var currency: String? = null
    var price: Double? = null
    var sku: String? = null
    var cycle: String? = null

    // Parsed but not stored
    fun setQuantity(quantity: Int?) {

    }

    // Parsed but not stored
    fun setOrder(order: Int?) {

    }

    // Parsed but not stored
    fun setModified(modified: Long?) {

    }

    companion object PlanParser {
        fun parse(context: Context, json: JSONObject?): Plan? {
            if (json == null) return null

            val plan = Plan()
            // optInt gives 0 when the key is missing or not numeric, so a plan with no id ends up
            // with planId 0, not null.
            plan.planId = json.optInt(context.getString(R.string.key_plan))
            plan.title = json.optString(context.getString(R.string.key_title))
            plan.description = json.optString(context.getString(R.string.key_desc))
            plan.setType(json.optString(context.getString(R.string.key_type)))
            plan.currency = json.optString(context.getString(R.string.key_currency))
            // optDouble gives NaN, not null, when the key is missing, so price is never null after
            // parse.
            plan.price = json.optDouble(context.getString(R.string.key_price))
            plan.sku = json.optString(context.getString(R.string.key_sku))
            plan.cycle = json.optString(context.getString(R.string.key_cycle))
            plan.setQuantity(json.optInt(context.getString(R.string.key_quantity)))
            plan.setOrder(json.optInt(context.getString(R.string.key_order)))
            plan.setModified(
                json.optLong(
                    context.getString(R.string.key_modified),
                    0L
                )
            )

            return plan
        }

        /**
         * Returns null only for a null array; an empty array gives an empty list.
         */
        fun parseList(context: Context, array: JSONArray?): List<Plan>? {
            if (array == null) return null

            val plans: MutableList<Plan> = mutableListOf()
            // Elements that are not JSON objects make optJSONObject return null, and parse then
            // returns null, so they are skipped: [obj, 5, obj] gives two plans.
            for (i in 0 until array.length()) {
                val plan = parse(context, array.optJSONObject(i))
                if (plan != null) plans.add(plan)
            }
            return plans
        }
    }
}
