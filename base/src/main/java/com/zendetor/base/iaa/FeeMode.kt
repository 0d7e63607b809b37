/*
 * FeeModeGasless and FeeModeNative carry an optional ready quote. FeeModeToken instead needs a fee
 * quote, typed Any so any JSON-serialisable object fits, plus the token paymaster address.
 */
package com.zendetor.base.iaa

import com.zendetor.base.data.VerifyingPaymasterToken

/**
 * How a user operation's fee is paid. A null paymaster means the fee quotes are fetched first.
 */
sealed interface FeeMode

data class FeeModeGasless(val verifyingPaymasterGasless: VerifyingPaymasterToken? = null) : FeeMode

data class FeeModeNative(val verifyingPaymasterNative: VerifyingPaymasterToken? = null) : FeeMode

data class FeeModeToken(val feeQuote: Any, val tokenPaymasterAddress: String) : FeeMode
