/*
 * Declares two Retrofit endpoints that take caller-supplied headers and return the raw response
 * body. The first is a GET that lists products, filtered by a type query parameter. The second is
 * a form-encoded POST that sends account, user, app, SKU, order, token and date fields for
 * purchase verification.
 */
package licence.purchase.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

interface PurchaseApi {
    @GET("api/v1/product/list")
    fun listProducts(
        @HeaderMap headers: Map<String, String>,
        @Query("type") mode: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("api/v1/purchase/verify")
    fun verifyPurchase(
        @HeaderMap headers: Map<String, String>,
        @Field("account") aid: String,
        @Field("user") uid: String,
        @Field("app") app: String,
        @Field("sku") sku: String,
        @Field("order") order: String,
        @Field("token") token: String,
        @Field("date") date: Long
    ): Call<ResponseBody>
}
