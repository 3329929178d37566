package app.account.api2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Register a device on the server.
 */
interface DeviceRegistrationApi {
    /**
     * Register a device on the server.
     */
    @FormUrlEncoded
    @POST("api/v1/device/register")
    fun registerDevice(
        @Field("tag") tag: String,
        @Field("make") make: String,
        @Field("model") model: String,
        @Field("product") product: String,
        @Field("os") os: String,
        @Field("osver") osVersion: String,
        @Field("width") width: String,
        @Field("height") height: String,
        @Field("lat") latitude: String,
        @Field("lon") longitude: String,
        @Field("network") network: String,
        @Field("country") country: String,
        @Field("app") app: String,
        @Field("appver") appVersion: String,
        @Field("stamp") timestamp: String,
        @Field("push") push: String
    ): Call<ResponseBody?>
}
