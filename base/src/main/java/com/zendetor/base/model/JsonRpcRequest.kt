/*
 * Body of one JSON-RPC call; chainId travels beside the standard fields.
 */
package com.zendetor.base.model

data class JsonRpcRequest(
    val chainId: Long,
    val id: String,
    val jsonrpc: String,
    val method: String,
    val params: List<Any?>
)
