/*
 * Declares the Retrofit endpoints for managing screens: assigning a code, creating a licence,
 * listing and paging, reading, changing mode or data, and deleting a screen. Every method takes a
 * header map built by the caller and returns an unexecuted Call of the raw ResponseBody. Running
 * the call and parsing the JSON is left to callers such as ScreensInputController, which wraps the
 * Call in an ApiRequest.
 */
package app.screen.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface ScreenApi {

    /**
     * Form-encoded, so both values travel in the request body as the code and title fields.
     * ScreensInputController sends the typed or scanned code with a title formatted from it.
     */
    @FormUrlEncoded
    @POST("api/v1/screen/assign")
    fun assignScreen(
        @HeaderMap headers: Map<String, String>,
        @Field("code") codes: String,
        @Field("title") title: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/screen/licence")
    fun createLicence(
        @HeaderMap headers: Map<String, String>,
        @Field("cycle") cycleId: String,
        @Field("duration") duration: Int,
        @Field("screens") screens: String
    ): Call<ResponseBody>

    @GET("api/v1/screen/list")
    fun listScreens(
        @HeaderMap headers: Map<String, String>,
        @Query("size") size: Int,
        @Query("search") search: String,
        @Query("type") type: String,
        @Query("sort") sort: String,
        @Query("order") order: String
    ): Call<ResponseBody>

    /**
     * Takes only a cursor, so the size, search, type, sort and order parameters of listScreens are
     * not sent with this request.
     */
    @GET("api/v1/screen/more")
    fun loadMoreScreens(
        @HeaderMap headers: Map<String, String>,
        @Query("cursor") cursor: String
    ): Call<ResponseBody>

    @GET("api/v1/screen/playing/{hash}")
    fun getPlayingScreen(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>

    @GET("api/v1/screen/{hash}")
    fun getScreen(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>

    /**
     * Each map entry becomes its own form field, so which fields are sent depends entirely on the
     * caller.
     */
    @FormUrlEncoded
    @POST("api/v1/screen/mode/{hash}")
    fun setScreenMode(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String,
        @FieldMap fieldMap: Map<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/screen/data/{hash}")
    fun updateScreenData(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String,
        @Field("key") dataKey: String,
        @Field("value") dataValue: String
    ): Call<ResponseBody>

    @DELETE("api/v1/screen/{hash}")
    fun deleteScreen(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>
}
