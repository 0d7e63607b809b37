/*
 * Builds the Basic credential once, at construction, then sets it on every request. header()
 * replaces any Authorization header already present rather than adding a second one.
 */
package com.zendetor.base.interceptor

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds Basic authorization to each request.
 */
class BasicAuthInterceptor(username: String, password: String) : Interceptor {

    private val credentials = Credentials.basic(username, password)

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build())
}
