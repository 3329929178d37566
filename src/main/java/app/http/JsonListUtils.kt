/*
 * Converts string lists to and from JSONArray, passing null through as null, and formats numbers
 * with grouping separators.
 */
package app.http

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import java.text.DecimalFormat

class JsonListUtils {
    companion object {

        fun formatNumber(value: Double): String {
            // Keeps up to two decimals and groups by the default locale, so in a US locale 1234.5
            // gives "1,234.5".
            var output = DecimalFormat("###,###,###.##").format(value)
            if (output.endsWith(".00")) {
                output = output.removeSuffix(".00")
            }
            return output
        }

        @Throws(JSONException::class)
        fun listToJson(context: Context, list: List<String>?): JSONArray? {
            return list?.let {
                val array = JSONArray()
                var i = 0
                for (item in list) {
                    // Each element is put at its own index, so the array keeps the list's order.
                    array.put(i, list[i]); i++
                }
                array
            }
        }

        fun jsonToList(context: Context, json: JSONArray?): MutableList<String>? {
            return json?.let {
                val list = mutableListOf<String>()
                for (i in 0 until json.length()) {
                    // getString throws JSONException for a missing index and turns non-string
                    // values into their string form.
                    val item = json.getString(i)
                    list.add(item)
                }
                list
            }
        }

    }
}
