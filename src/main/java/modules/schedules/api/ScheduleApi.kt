/*
 * Declares the Retrofit endpoints for schedules: one lists the first page with a size, a search
 * and a type filter plus sort and order, one fetches later pages by a cursor, and the others
 * create, update and delete. Every method takes a header map that is sent as request headers.
 * Create and update send form-encoded fields, and update and delete choose the record by the hash
 * in the path. Each method only returns a Call, which the caller must execute.
 */
package modules.schedules.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScheduleApi {

    /**
     * Retrofit leaves a null search or type out of the query string, while size, sort and order
     * are always sent.
     */
    @GET("api/v1/schedule/list")
    fun listSchedules(
        @HeaderMap headers: Map<String, String>,
        @Query("size") size: Int,
        @Query("search") search: String?,
        @Query("type") type: String?,
        @Query(value = "sort") sortBy: String,
        @Query(value = "order") sortOrder: String
    ): Call<ResponseBody>?

    @GET("api/v1/schedule/more")
    fun loadMore(
        @HeaderMap headers: Map<String, String>,
        @Query(value = "cursor") cursor: String
    ): Call<ResponseBody>?

    @POST("api/v1/schedule")
    @FormUrlEncoded
    fun createSchedule(
        @HeaderMap headers: Map<String, String>,
        @Field("name") name: String,
        @Field("desc") desc: String,
        @Field("live") live: String
    ): Call<ResponseBody>

    /**
     * The name, desc and live fields are all sent on every update, with live passed as a string.
     */
    @PATCH("api/v1/schedule/{hash}")
    @FormUrlEncoded
    fun updateSchedule(
        @HeaderMap headers: Map<String, String>,
        @Field("name") name: String,
        @Field("desc") desc: String,
        @Field("live") live: String,
        @Path("hash") hash: String
    ): Call<ResponseBody>

    @DELETE("api/v1/schedule/{hash}")
    fun deleteSchedule(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>?
}
