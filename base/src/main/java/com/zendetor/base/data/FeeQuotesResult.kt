/*
 * Two paymaster quotes for one set of transactions; either may be null.
 */
package com.zendetor.base.data

data class FeeQuotesResult(
    val verifyingPaymasterGasless: VerifyingPaymasterToken?,
    val verifyingPaymasterNative: VerifyingPaymasterToken?
)
