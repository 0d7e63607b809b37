/*
 * Provides three ParticleNetwork extension overloads that switch the SDK into account-abstraction
 * mode. Each one stores the ERC-4337 API keys, registers the AA services and then sets the active
 * AA service. The first two overloads use getAAService() when isAAServiceEnable() is true, and
 * otherwise use the service they were given. The name/version overload skips that check and sets
 * the service found by getAAServiceByNameVersion.
 */
package com.zendetor.erc4337

import androidx.annotation.Keep

import com.zendetor.base.ParticleNetwork
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.BiconomyV2AAService
import com.zendetor.erc4337.utils.ERC4337Utils

@Keep
object ParticleNetworkAA {

    /**
     * @param apiKeys API keys keyed by chain id
     */
    @JvmStatic
    fun ParticleNetwork.initAAMode(
        apiKeys: Map<Long, String> = mapOf(),
        aaService: BaseAAService? = null
    ) {

        ERC4337Utils.setERC4337ApiKeys(apiKeys)

        registerAAServices(ParticleNetworkAAInitAAModeServices)

        // set AA Service
        return if (isAAServiceEnable()) {
            setAAService(getAAService())
        } else {
            // With no service passed, BiconomyV2AAService is the fallback.
            setAAService(aaService ?: BiconomyV2AAService)
        }
    }

    fun ParticleNetwork.initAAMode(
        aaService: BaseAAService
    ) {
        ERC4337Utils.setERC4337ApiKeys(mapOf())
        registerAAServices(ParticleNetworkAAInitAAModeServices)
        // set AA Service
        return if (isAAServiceEnable()) {
            setAAService(getAAService())
        } else {
            setAAService(aaService)
        }
    }

    fun ParticleNetwork.initAAMode(name: String, version: String) {

        ERC4337Utils.setERC4337ApiKeys(mapOf())

        registerAAServices(ParticleNetworkAAInitAAModeServices)

        // set AA Service
        setAAService(getAAServiceByNameVersion(name, version))
    }
}
