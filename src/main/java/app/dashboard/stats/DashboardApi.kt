/*
 * Retrofit GET for the account dashboard, adding each map entry as a header and returning the raw
 * body.
 */
package app.dashboard.stats

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap

interface DashboardApi
{
    @GET("api/v1/account/dashboard")
    fun fetchDashboard(@HeaderMap headers: Map<String, String>): Call<ResponseBody>
}
