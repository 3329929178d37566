/*
 * Carries a usage count and a total, read from JSON or a Bundle and written to a Bundle.
 */
package app.account.model

import android.content.Context
import android.os.Bundle

import cloud.calderio.manager.android.R

import org.json.JSONObject

class UsageStats {

    private var usageValue: Long? = 0
    private var totalValue: Long? = 0

    /**
     * usage and total pass straight through to private backing fields, with no checks.
     */
    var usage: Long?
        get() = usageValue
        set(value) {
            usageValue = value
        }

    var total: Long?
        get() = totalValue
        set(value) {
            totalValue = value
        }

    fun toBundle(context: Context) = Bundle().apply {
        // Null values are stored as 0, and fromBundle and fromJson both read missing keys as 0, so
        // null does not survive a round trip.
        putLong(context.getString(R.string.key_usage), usage ?:0)
        putLong(context.getString(R.string.key_total), total ?: 0)
    }

    companion object {
        fun fromBundle(context: Context, bundle: Bundle?): UsageStats? = bundle?.let { bundle ->
            UsageStats().apply {
                usage = bundle.getLong(context.getString(R.string.key_usage))
                total = bundle.getLong(context.getString(R.string.key_total))
            }
        }

        fun fromJson(context: Context, data: JSONObject?): UsageStats? = data?.let { map ->
            UsageStats().apply {
                usage = map.optLong(context.getString(R.string.key_usage))
                total = map.optLong(context.getString(R.string.key_total))
            }
        }
    }

}
