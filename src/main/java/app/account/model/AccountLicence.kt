/*
 * Holds a licence length as a count of months and of years. It converts to a Bundle and can be
 * read back from a Bundle or from JSON, using keys taken from string resources.
 */
package app.account.model

import android.content.Context
import android.os.Bundle
import cloud.calderio.manager.android.R
import org.json.JSONObject

class AccountLicence {

    var months: Int? = 0
    var years: Int? = 0

    /**
     * Null counts are written as 0, so fromBundle always gets non-null values back.
     */
    fun toBundle(context: Context) : Bundle {

        return Bundle().apply {
            putInt(context.getString(R.string.key_months), months ?: 0)
            putInt(context.getString(R.string.key_years), years ?: 0)
        }
    }

    companion object Factory {

        /**
         * Returns null only for a null bundle; getInt reads a missing key as 0.
         */
        fun fromBundle(context: Context, bundle: Bundle?) : AccountLicence? {

            var licence : AccountLicence? = null

            if (bundle != null) {
                licence = AccountLicence().apply {
                    months = bundle.getInt(context.getString(R.string.key_months))
                    years = bundle.getInt(context.getString(R.string.key_years))
                }
            }

            return licence
        }

        /**
         * Returns null only for null json; optInt gives 0 when a key is missing or not numeric.
         */
        fun fromJson(context: Context, json: JSONObject?) : AccountLicence? {

            var licence : AccountLicence? = null

            if (json != null) {
                licence = AccountLicence().apply {
                    months = json.optInt(context.getString(R.string.key_months))
                    years = json.optInt(context.getString(R.string.key_years))
                }
            }

            return licence
        }

    }


}
