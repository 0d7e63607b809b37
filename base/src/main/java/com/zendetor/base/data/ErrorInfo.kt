/*
 * Message and numeric code carried by a failed JSON-RPC response.
 */
package com.zendetor.base.data

data class ErrorInfo(val message: String, val code: Int)
