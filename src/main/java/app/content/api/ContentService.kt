/*
 * Declares the Retrofit endpoints for listing, creating, changing and deleting content, plus a
 * group of part endpoints that work on a session named in the path. Every method takes the
 * caller's header map, which the presenter builds with ScreenTimeManager. Each returns a raw
 * ResponseBody call, so the caller parses the JSON itself.
 */
package app.content.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ContentService {

    /**
     * Fetches the first page, and later pages come from getMore with the cursor that the previous
     * answer returned.
     */
    @GET("api/v1/content/list")
    fun listContents(
        @HeaderMap headers: Map<String, String>,
        @Query("size") size: Int,
        @Query("search") search: String,
        @Query("type") type: String,
        @Query("sort") sort: String,
        @Query("order") order: String
    ): Call<ResponseBody>

    @GET("api/v1/content/more")
    fun getMore(
        @HeaderMap headers: Map<String, String>,
        @Query("cursor") nextCursor: String
    ): Call<ResponseBody>

    /**
     * Text fields go in the part map, keyed by part name, and files go in the list of parts.
     * updateContent sends the same shape to the item named by hash.
     */
    @Multipart
    @POST("api/v1/content")
    fun createContent(
        @HeaderMap headers: Map<String, String>,
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>
    ): Call<ResponseBody>

    @Multipart
    @PATCH("api/v1/content/{hash}")
    fun updateContent(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String,
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>
    ): Call<ResponseBody>

    @DELETE("api/v1/content/{hash}")
    fun deleteContent(
        @HeaderMap headers: Map<String, String>,
        @Path("hash") hash: String
    ): Call<ResponseBody>

    /**
     * Opens a session from a size alone, and the other part calls name that session in their path.
     */
    @FormUrlEncoded
    @POST("api/v1/content/part")
    fun createPart(
        @HeaderMap headers: Map<String, String>,
        @Field("size") size: Long
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/content/part/{session}")
    fun addPart(
        @HeaderMap headers: Map<String, String>,
        @Path("session") session: String,
        @FieldMap fields: Map<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @PATCH("api/v1/content/part/{session}")
    fun updatePart(
        @HeaderMap headers: Map<String, String>,
        @Path("session") session: String,
        @FieldMap fields: Map<String, String>
    ): Call<ResponseBody>

    /**
     * Sends a raw body for one numbered piece of the session, unlike addPart and updatePart, which
     * send form fields.
     */
    @PUT("api/v1/content/part/{session}/{index}")
    fun updatePartContent(
        @HeaderMap headers: Map<String, String>,
        @Path("session") session: String,
        @Path("index") index: Int,
        @Body body: RequestBody
    ): Call<ResponseBody>

    @DELETE("api/v1/content/part/{session}")
    fun deletePart(
        @HeaderMap headers: Map<String, String>,
        @Path("session") session: String
    ): Call<ResponseBody>
}
