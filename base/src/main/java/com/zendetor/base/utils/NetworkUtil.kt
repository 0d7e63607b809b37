/*
 * Builds Retrofit clients that share one OkHttpClient, so calls reuse its connection pool. When
 * the system property is set, it wins over the caller's base URL for every client built from then
 * on.
 */
package com.zendetor.base.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkUtil {

    /**
     * A system property that, when set, replaces every base URL (for a server on this machine).
     */
    const val RPC_URL_PROPERTY = "com.zendetor.rpcUrl"

    val okHttpClient: OkHttpClient = OkHttpClient()

    fun getRetrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty(RPC_URL_PROPERTY) ?: baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
