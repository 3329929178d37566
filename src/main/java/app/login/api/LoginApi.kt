/*
 * Declares the Retrofit login call, a form-encoded POST of username and password with a
 * caller-supplied Authorization header, returning the raw response body.
 */
package app.login.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface LoginApi {
    @FormUrlEncoded
    @POST("api/v1/user/login")
    fun login(
        @Header("Authorization") auth: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<ResponseBody>
}
