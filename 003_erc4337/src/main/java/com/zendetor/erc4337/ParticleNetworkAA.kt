package com.zendetor.erc4337

import androidx.annotation.Keep
import com.zendetor.base.ParticleNetwork
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.BiconomyV1AAService
import com.zendetor.erc4337.aa.BiconomyV2AAService
import com.zendetor.erc4337.aa.CyberConnectAAService
import com.zendetor.erc4337.aa.LightAAService
import com.zendetor.erc4337.aa.SimpleAAService
import com.zendetor.erc4337.utils.ERC4337Utils

@Keep
object ParticleNetworkAA {
    /**
     * From Java this is a static method on ParticleNetworkAA, with the ParticleNetwork receiver as
     * its first argument.
     */
    @JvmStatic
    fun ParticleNetwork.initAAMode(
        apiKeys: Map<Long, String> = mapOf(),
        aaService: BaseAAService? = null
    ) {
        ERC4337Utils.setERC4337ApiKeys(apiKeys)
        ParticleNetwork.registerAAServices {
            listOf(
                BiconomyV1AAService,
                BiconomyV2AAService,
                CyberConnectAAService,
                LightAAService,
                SimpleAAService
            )
        }
        // If AA is already enabled, the current service is kept. Otherwise the caller's aaService
        // is used, or BiconomyV2AAService when it is null.
        if (ParticleNetwork.isAAServiceEnable()) {
            ParticleNetwork.setAAService(ParticleNetwork.getAAService())
        } else {
            ParticleNetwork.setAAService(aaService ?: BiconomyV2AAService)
        }
    }
}
