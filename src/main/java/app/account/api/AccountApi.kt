/*
 * Declares the Retrofit endpoints for the account, its subscription plans and its users. Each
 * method returns an unexecuted Call whose raw ResponseBody the caller must parse. Every method
 * takes the request headers as a map, so the caller supplies authentication on each call.
 * Form-encoded methods send their values as body fields, while GET methods use query strings and a
 * {hash} path segment to address a single user.
 */
package app.account.api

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

interface AccountApi {

    @GET("api/v1/account")
    fun getAccount(@HeaderMap headers: Map<String, String>): Call<ResponseBody>

    @GET("api/v1/account/plans")
    fun getPlans(@HeaderMap headers: Map<String, String>): Call<ResponseBody>

    /**
     * Creates the account together with its initial plan; plan is the one field that updateAccount
     * does not send, and plan changes go through changePlan instead.
     */
    @FormUrlEncoded
    @POST("api/v1/account")
    fun createAccount(
        @HeaderMap headers: Map<String, String>,
        @Field("plan") plan: Int,
        @Field("name") fullName: String,
        @Field("desc") description: String,
        @Field("email") email: String,
        @Field("phone") phone: String,
        @Field("address") address: String,
        @Field("city") city: String,
        @Field("zip") zip: String,
        @Field("state") state: String,
        @Field("country") country: String
    ): Call<ResponseBody>

    /**
     * Sends a PATCH with the same fields as createAccount except plan; every parameter is a
     * non-null String, so an update has to send all values, not only the changed ones.
     */
    @FormUrlEncoded
    @PATCH("api/v1/account")
    fun updateAccount(
        @HeaderMap headers: Map<String, String>,
        @Field("name") fullName: String,
        @Field("desc") description: String,
        @Field("email") email: String,
        @Field("phone") phone: String,
        @Field("address") address: String,
        @Field("city") city: String,
        @Field("zip") zip: String,
        @Field("state") state: String,
        @Field("country") country: String
    ): Call<ResponseBody>

    @POST("api/v1/account/plan")
    @FormUrlEncoded
    fun changePlan(@HeaderMap headers: Map<String, String>, @Field("id") planId: Int): Call<ResponseBody>


    @GET("api/v1/account/user/data")
    fun getUserData(@HeaderMap headers: Map<String, String>): Call<ResponseBody>

    /**
     * Pages through users by an opaque cursor, passed unchanged as the cursor query parameter.
     */
    @GET("api/v1/account/user/more")
    fun getMoreUsers(@HeaderMap headers: Map<String, String>, @Query("cursor") cursor: String): Call<ResponseBody>

    @GET("api/v1/account/user/list")
    fun getUserList(
        @HeaderMap headers: Map<String, String>,
        @Query("size")size: Int,
        @Query("search")searchPhrase: String,
        @Query("sort")sort: String,
        @Query("order")order: String,
    ): Call<ResponseBody>

    /**
     * One {hash} addresses a single user for getUser, updateUser and deleteUser, and the HTTP verb
     * picks the operation; reinviteUser uses the same hash under the reinvite path.
     */
    @GET("api/v1/account/user/{hash}")
    fun getUser(
        @HeaderMap headers: Map<String, String>,
        @Path("hash")hash: String,
        @Query("data")data: String
    ): Call<ResponseBody>

    @POST("api/v1/account/invite")
    @FormUrlEncoded
    fun inviteUser(
        @HeaderMap headers: Map<String, String>,
        @Field("email")email: String,
        @Field("role")role: String
    ): Call<ResponseBody>

    @GET("api/v1/account/reinvite/{hash}")
    fun reinviteUser(@HeaderMap headers: Map<String, String>,@Path("hash")hash: String):Call<ResponseBody>

    /**
     * Role, data and permissions all travel as form fields in the PATCH body, so permissions are
     * sent as a single string rather than a list.
     */
    @PATCH("api/v1/account/user/{hash}")
    @FormUrlEncoded
    fun updateUser(
        @HeaderMap headers: Map<String, String>,
        @Path("hash")hash: String,
        @Field("role")role: String,
        @Field("data")data: String,
        @Field("permissions")permission: String
    ): Call<ResponseBody>

    @DELETE("api/v1/account/user/{hash}")
    fun deleteUser(@HeaderMap headers: Map<String, String>, @Path("hash")hash: String): Call<ResponseBody>


}
