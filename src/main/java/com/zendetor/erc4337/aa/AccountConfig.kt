/*
 * Holds an account's name, version and owner address, with an optional Biconomy key.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep

@Keep
data class AccountConfig (
    val name: String,
    val version: String,
    val ownerAddress: String,
    val  biconomyApiKey: String? = null
)
