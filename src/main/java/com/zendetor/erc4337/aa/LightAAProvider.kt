/*
 * Singleton description of the LIGHT provider, whose chain ids sit in a version-keyed table that
 * getSupportedChainInfos resolves through supportedChainIds into ChainInfo objects.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object LightAAProvider: IAAProvider {
    override val apiName: String = "LIGHT"
    val uiDisplayName: String = "Alchemy Account"

    override var version: String = AAProviderVersion.V1_0_2.nameValue

    /**
     * The lookup uses the V1_0_2 constant rather than version. With a single entry in the table,
     * both the hit and the fallback give the same list.
     */
    override val supportedChainIds: List<Long>
        get() = chainIdsByVersion[AAProviderVersion.V1_0_2.nameValue] ?: chainIdsByVersion.values.toList()[0]

    /**
     * Ids with no matching EVM ChainInfo are silently dropped. The output follows
     * defaultComparator, so the order of the table does not matter.
     */
    fun getSupportedChainInfos(): List<ChainInfo> {
        val supportedChainIds = this.supportedChainIds
        return ChainInfo.getAllChains().filter { it.isEvmChain() }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)
    }

    val batchTx = false

    private val chainIdsByVersion = mutableMapOf(
        // v1.0.2 supported Chains
        "1.0.2" to mutableListOf(
            1L,
            11155111L,
            10L,
            137L,
            8453L,
            42161L,
            421613L
        ),
    )
}
