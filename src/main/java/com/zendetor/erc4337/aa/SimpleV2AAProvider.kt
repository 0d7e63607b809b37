/*
 * Registers under the same apiName as SimpleAAProvider, so its key differs only by version.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

/**
 * The Simple account at version 2.0.0; it has no chain list of its own and reads SimpleAAProvider's.
 */
@Keep
object SimpleV2AAProvider: IAAProvider {
    override val apiName: String = "SIMPLE"

    override var version: String = AAProviderVersion.V2_0_0.nameValue

    /**
     * This is a getter, not a copy, so it follows SimpleAAProvider's list at each read.
     */
    override val supportedChainIds: List<Long>
        get() = SimpleAAProvider.supportedChainIds

    fun getSupportedChainInfos(): List<ChainInfo> = SimpleAAProvider.getSupportedChainInfos()
}
