/*
 * Runs one Retrofit call and turns its reply into callback events. execute checks connectivity,
 * calls onStart and enqueues the call. When the reply body is a ResponseBody, it is parsed as JSON
 * into the success, logout, message and response fields. The callback can read those fields from
 * the request passed to it. The call reference is set to null once a result is handled.
 */
package app.network.request

import android.content.Context
import app.session.ScreenTimeManager
import app.util2.AppUtils
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiRequest<T>(val context: Context, private var call: Call<T>?, private var callback : ApiCallback<T>?) {

    var success = false
    var logout = false
    var message: String = ""
    var response: JSONObject? = null

    /**
     * Clearing the callback first means a reply that arrives after cancellation reaches no
     * listener.
     */
    fun cancel(){
        callback = null
        call?.cancel()
    }

    fun execute() {
        // When offline, onError is sent without onStart and nothing is queued.
        if (!AppUtils.isNetworkConnected(context)) {
            callback?.onError(this, context.getString(R.string.error_connection))
            call = null
            return
        }
        callback?.onStart(this)
        call?.enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                var message: String? = t.localizedMessage
                // Only the bare "timeout" text is replaced; any other message passes through, and
                // a null message becomes an empty string.
                if (message == "timeout") {
                    message = "Operation timed out!"
                }
                callback?.onError(this@ApiRequest, message ?: "")
                this@ApiRequest.call = null
                t.printStackTrace()
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                if (body != null) {
                    // Only a raw ResponseBody is parsed; any other body type ends with the
                    // error_incorrect message.
                    if (body is ResponseBody) {
                        try {
                            val json = JSONObject(JSONTokener(body.string()))
                            success = json.optBoolean(context.getString(R.string.key_status), false)
                            logout = json.optBoolean(context.getString(R.string.key_logout), false)
                            message = json.optString(context.getString(R.string.key_message)) ?: context.getString(R.string.error_occurred)
                            this@ApiRequest.response = json
                            // A logout flag clears the session and returns without any callback,
                            // so neither onSuccess nor onError fires.
                            if(logout){
                                ScreenTimeManager.clearSession(context)
                                return
                            }
                            if (success) {
                                // The parsed JSON is on the request's response field; success is
                                // only reported when the status key is true.
                                callback?.onSuccess(this@ApiRequest, body)
                                this@ApiRequest.call = null
                                return
                            }
                        } catch (e: Exception) {
                            // A parse failure, or an exception thrown from onSuccess, replaces the
                            // message and falls through to onError.
                            message = context.getString(R.string.error_occurred)
                        }

                    } else {
                        message = context.getString(R.string.error_incorrect)
                    }
                } else {
                    message = context.getString(R.string.error_incorrect)
                }
                // Reached on a false status, a parse failure or an unexpected body; message holds
                // the server's text or an error string.
                callback?.onError(this@ApiRequest, message)
                this@ApiRequest.call = null
            }
        })
    }
}
