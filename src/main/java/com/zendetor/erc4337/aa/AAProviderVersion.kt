/*
 * Lists provider versions, each carrying its dotted version string in nameValue.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming these constants.
 */
@Keep
enum class AAProviderVersion(val nameValue: String) {
    V1_0_0("1.0.0"),
    V1_0_2("1.0.2"),
    V2_0_0("2.0.0")
}
