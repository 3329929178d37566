package app.account.api2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Trigger a password recovery.
 */
interface ForgotPasswordApi {
    /**
     * Trigger a password recovery.
     */
    @POST("api/v1/user/forgot")
    @FormUrlEncoded
    fun forgotPassword(
        @Header("Authorization") authorization: String,
        @Field("email") email: String
    ): Call<ResponseBody>
}
