/*
 * Declares one Retrofit endpoint that posts form-encoded password1 and password2 fields with the
 * caller's headers and returns a raw response Call.
 */
package app.user.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface UserPasswordApi {
    @POST("api/v1/user/password")
    @FormUrlEncoded
    fun changePassword(@HeaderMap headerMap: MutableMap<String, String>, @Field("password1") password1: String,
        @Field("password2") password2: String): Call<ResponseBody>
}
