/*
 * Declares the Retrofit endpoints that list, page, create, update and delete playlists. Each
 * endpoint takes a header map from the caller and returns an unexecuted Call whose raw
 * ResponseBody the caller parses. A listing starts with getPlaylists and continues with
 * getMorePlaylists, which sends only the cursor from the previous page. Create and update send
 * form-encoded fields, and update and delete name one playlist by its hash in the path.
 */
package app.playlists.api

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

interface PlaylistApi {
    @GET("api/v1/playlist/list")
    fun getPlaylists(@HeaderMap headerMap: MutableMap<String, String>, @Query("size") size: Int, @Query("search") search: String, @Query("type") type: String, @Query("sort") sort: String, @Query("order") order: String): Call<ResponseBody>?

    @FormUrlEncoded
    @POST("api/v1/playlist")
    fun createPlaylist(@HeaderMap headerMap: MutableMap<String, String>, @Field("name") name: String, @Field("desc") desc: String, @Field("live") live: String): Call<ResponseBody>?

    @DELETE("api/v1/playlist/{hash}")
    fun deletePlaylist(@HeaderMap headerMap: MutableMap<String, String>, @Path("hash") hash: String): Call<ResponseBody>?

    @GET("api/v1/playlist/more")
    fun getMorePlaylists(@HeaderMap headerMap: MutableMap<String, String>, @Query("cursor") cursor: String): Call<ResponseBody>?

    @FormUrlEncoded
    @PATCH("api/v1/playlist/{hash}")
    fun updatePlaylist(@HeaderMap headerMap: MutableMap<String, String>, @Field("name") name: String, @Field("desc") desc: String, @Field("live") live: String, @Path("hash") hash: String): Call<ResponseBody>?
}
