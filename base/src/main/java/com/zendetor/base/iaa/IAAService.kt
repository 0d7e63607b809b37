/*
 * Each AA service meets this contract. rpcGetSmartAccount and rpcGetFeeQuotes suspend for a server
 * round trip, and a null chainId means the current chain. getSmartAccountSync answers without
 * suspending, for one name, version and chain.
 */
package com.zendetor.base.iaa

import com.zendetor.base.data.FeeQuotesResult
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.SmartAccountInfo

interface IAAService {
    val iAAProvider: IAAProvider

    suspend fun rpcGetSmartAccount(
        eoaAddresses: List<String>,
        chainId: Long? = null,
        iAAProviders: List<IAAProvider>? = null
    ): JsonRpcResponse<List<SmartAccountInfo>>

    suspend fun rpcGetFeeQuotes(
        eoaAddress: String,
        transactions: List<String>,
        chainId: Long? = null
    ): JsonRpcResponse<FeeQuotesResult>

    fun getSmartAccountSync(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): SmartAccountInfo?
}
