/*
 * Retrofit turns each method into a POST of the JSON-RPC body, and Gson converts the reply into
 * the declared type. All four share one path, so the method field inside the body tells the calls
 * apart.
 */
package com.zendetor.erc4337.aa

import com.zendetor.base.data.FeeQuotesResult
import com.zendetor.base.data.VerifyingPaymasterToken
import com.zendetor.base.model.JsonRpcRequest
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.SmartAccountInfo
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The JSON-RPC calls of the AA server: each posts one request body to the server's base URL.
 */
interface BiconomyApi {
    /**
     * A leading slash resolves against the host root, so any path in the base URL is dropped.
     */
    @POST("/")
    suspend fun particleBiconomyGetSmartAccount(@Body body: JsonRpcRequest): JsonRpcResponse<List<SmartAccountInfo>>

    @POST("/")
    suspend fun particleBiconomyGetFeeQuotes(@Body body: JsonRpcRequest): JsonRpcResponse<FeeQuotesResult>

    @POST("/")
    suspend fun particleCreateUserOp(@Body body: JsonRpcRequest): JsonRpcResponse<VerifyingPaymasterToken>

    @POST("/")
    suspend fun particleSendUserOp(@Body body: JsonRpcRequest): JsonRpcResponse<String>
}
