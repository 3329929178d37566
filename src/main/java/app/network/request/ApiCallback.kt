package app.network.request

import org.json.JSONException

/**
 * Callbacks for ApiRequest; onStart runs before enqueueing and is skipped when there is no
 * connection.
 */
abstract class ApiCallback<T> {

    @Throws(JSONException::class)
    abstract fun onSuccess(request: ApiRequest<T>, response: T)

    abstract fun onError(request: ApiRequest<T>, message: String)

    abstract fun onStart(request: ApiRequest<T>)
}
