package com.zendetor.base.data

/**
 * An ERC-4337 user operation as the server sends it; it goes back whole, with its signature set.
 */
data class UserOp(
    val sender: String,
    val nonce: String,
    val initCode: String,
    val callData: String,
    val callGasLimit: String,
    val verificationGasLimit: String,
    val preVerificationGas: String,
    val maxFeePerGas: String,
    val maxPriorityFeePerGas: String,
    val paymasterAndData: String,
    var signature: String? = null
)
