/*
 * Receives an ApiRequest's events: onStart when the call is queued, then onSuccess or onError.
 */
package app.network.request

import org.json.JSONException

interface ApiCallback<T> {

    @Throws(JSONException::class)
    fun onSuccess(request: ApiRequest<T>?, response: T?)

    fun onError(request: ApiRequest<T>?, message: String)

    fun onStart(request: ApiRequest<T>?)
}
