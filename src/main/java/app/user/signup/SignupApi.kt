/*
 * Declares a Retrofit form-encoded POST to api/v1/user/signup that sends the username, email and
 * password fields with an Authorization header and returns the raw response body.
 */
package app.user.signup

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface SignupApi {

    @FormUrlEncoded
    @POST("api/v1/user/signup")
    fun signUp(@Header("Authorization") authHeader: String,
               @Field("username") username: String,
               @Field("email") email: String,
               @Field("password") password: String): Call<ResponseBody>
}
