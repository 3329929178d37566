package app.account.api2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Provides account recovery service.
 */
interface RecoverAccountApi {
    /**
     * Recover an account with a key and a new password.
     */
    @POST("api/v1/user/recover")
    @FormUrlEncoded
    fun recoverAccount(
        @Header("Authorization") authorization: String,
        @Field("key") key: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<ResponseBody>
}
