/*
 * Gives the same five providers as getProviders, as a property whose getter @Keep protects from
 * shrinking.
 */
@file:JvmName("AAProviderProviders")

package com.zendetor.erc4337.aa

import androidx.annotation.Keep

import com.zendetor.base.iaa.IAAProvider

/**
 * A new list is built on each read; it has no SimpleV2 or XTERIO entry.
 */
val IAAProvider.providers: List<IAAProvider>
    @Keep
    get() = listOf(
        BiconomyV1AAProvider,
        BiconomyV2AAProvider,
        SimpleAAProvider,
        CyberConnectAAProvider,
        LightAAProvider,
    )
