/*
 * Returns five of the AA providers from any IAAProvider. @Keep stops shrinking tools from removing
 * it, and JvmName fixes its Java class name.
 */
@file:JvmName("AAProviderGetProviders")

package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider

@Keep
fun IAAProvider.getProviders(): List<IAAProvider> {
    // The receiver is ignored, so every IAAProvider gets this same list.
    return listOf(
        BiconomyV1AAProvider,
        BiconomyV2AAProvider,
        SimpleAAProvider,
        CyberConnectAAProvider,
        LightAAProvider
    )
}
