/*
 * Retrofit declaration of the plugin endpoints under api/v1/plugin. Every call takes caller-built
 * headers and returns an unparsed ResponseBody, so callers do the JSON handling. Listing takes two
 * steps: list fetches the first page with size and filters, and loadMore continues from the cursor
 * the server returned. Calls that upload are multipart, with text fields in the PartMap and files
 * as Parts.
 */
package modules.plugins.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Keeps Kotlin's Map and List parameter types free of wildcards in the Java signatures Retrofit
 * reads.
 */
@JvmSuppressWildcards
interface PluginApi {
    /**
     * Retrofit leaves out any query parameter whose value is null, so unused filters are simply
     * not sent.
     */
    @GET("api/v1/plugin/list")
    fun list(@HeaderMap headers: Map<String, String>, @Query("size") size: Int, @Query("search") search: String?, @Query("type") type: String?, @Query("sort") sort: String?, @Query("order") order: String?): Call<ResponseBody>

    @GET("api/v1/plugin/more")
    fun loadMore(@HeaderMap headers: Map<String, String>, @Query("cursor") cursor: String): Call<ResponseBody>

    @DELETE("api/v1/plugin/{hash}")
    fun delete(@HeaderMap headers: Map<String, String>, @Path("hash") hash: String): Call<ResponseBody>

    /**
     * The hash in the path picks the plugin; the fields and files go in the same multipart body.
     */
    @PATCH("api/v1/plugin/{hash}")
    @Multipart
    fun update(@HeaderMap headers: Map<String, String>, @Path("hash") hash: String, @PartMap parts: Map<String, RequestBody>, @Part files: List<MultipartBody.Part>): Call<ResponseBody>

    @POST("api/v1/plugin")
    @Multipart
    fun install(@HeaderMap headers: Map<String, String>, @PartMap parts: Map<String, RequestBody>, @Part files: List<MultipartBody.Part>): Call<ResponseBody>

    @GET("api/v1/plugin/settings")
    fun getSettings(@HeaderMap headers: Map<String, String>, @Query("hash") hash: String, @Query("action") action: String): Call<ResponseBody>

    /**
     * Here hash and action are nullable, so either can be left out of the query string.
     */
    @POST("api/v1/plugin/settings")
    @Multipart
    fun updateSettings(@HeaderMap headers: Map<String, String>, @Query("hash") hash: String?, @Query("action") action: String?, @PartMap parts: Map<String, RequestBody>, @Part files: List<MultipartBody.Part>): Call<ResponseBody>

    /**
     * action may be null and is then not sent, while hash is required.
     */
    @DELETE("api/v1/plugin/settings")
    fun deleteSettings(@HeaderMap headers: Map<String, String>, @Query("hash") hash: String, @Query("action") action: String?): Call<ResponseBody>


}
