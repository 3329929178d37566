package app.account.api2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Activate account on the server.
 */
interface ActivationApi {
    /**
     * Activate account on the server.
     */
    @POST("api/v1/user/activate")
    @FormUrlEncoded
    fun activate(
        @Header("Authorization") authorization: String,
        @Field("key") activation: String,
        @Field("username") username: String
    ): Call<ResponseBody>
}
