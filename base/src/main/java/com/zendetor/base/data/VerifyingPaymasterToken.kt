/*
 * A server-built user operation paired with the hash that is signed.
 */
package com.zendetor.base.data

data class VerifyingPaymasterToken(val userOp: UserOp, val userOpHash: String)
