/*
 * Preference keys for the AA-mode flag and the per-chain API keys.
 */
package com.zendetor.erc4337.utils

object Constants {
    const val KEY_ENABLE4337 = "key_enable4337"
    const val KEY_4337_APIKEYS = "key_4337_apikeys"
}
