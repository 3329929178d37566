package app.account.api2

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Retrieve and update user profile data.
 */
interface ProfileApi {
    /**
     * Retrieve the user profile.
     */
    @GET("api/v1/user/profile")
    fun getProfile(@HeaderMap headers: MutableMap<String, String>): Call<ResponseBody>

    /**
     * Update a profile.
     */
    @POST("api/v1/user/profile")
    fun updateProfile(
        @HeaderMap headers: MutableMap<String, String>,
        @Body payload: RequestBody
    ): Call<ResponseBody>
}
