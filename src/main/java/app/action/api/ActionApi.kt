/*
 * Retrofit interface for the remote action endpoints: listing, paging, creating, updating,
 * reordering and deleting. Every call takes a caller-built header map and returns a raw
 * `ResponseBody`, so callers parse the JSON themselves. A list starts with `listActions`. Later
 * pages come from `loadMoreActions`, which takes the cursor read from the previous response's
 * pagination meta.
 */
package app.action.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ActionApi {
    /**
     * All eight query parameters are always sent. Retrofit drops null query values, but an empty
     * string is sent as an empty value, which is how the presenter passes `type`, `sort` and
     * `order`.
     */
    @GET("api/v1/action/list")
    fun listActions(
        @HeaderMap headers: Map<String, String>,
        @Query("parent") parent: String,
        @Query("container") container: String,
        @Query("size") size: Int,
        @Query("search") search: String,
        @Query("type") type: String,
        @Query("sort") sort: String,
        @Query("order") order: String,
    ): Call<ResponseBody>

    /**
     * Only the opaque cursor is sent; the filters from the first request are not repeated here.
     */
    @GET("api/v1/action/more")
    fun loadMoreActions(
        @HeaderMap headers: Map<String,String>,
        @Query("cursor") cursor: String,
    ): Call<ResponseBody>

    @FormUrlEncoded
    @PATCH("api/v1/action/{hash}")
    fun updateAction(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String,
        @FieldMap fields: Map<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/action/reorder")
    fun reorderActions(
        @HeaderMap headers: Map<String, String>,
        @Field("parent") parent: String,
        @Field("container") container: String,
        @Field("src") src: String,
        @Field("dst") dst: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/action")
    fun createAction(
        @HeaderMap headers: Map<String, String>,
        @FieldMap fields: Map<String, String>
    ): Call<ResponseBody>

    /**
     * Sends no body; the target is named only by the path hash.
     */
    @DELETE("api/v1/action/{hash}")
    fun deleteAction(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>
}
