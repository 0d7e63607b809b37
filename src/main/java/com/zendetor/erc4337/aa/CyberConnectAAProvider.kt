/*
 * Holds one account-abstraction provider as a singleton: its API name, display label, version and
 * a table of chain ids keyed by version string. The supportedChainIds getter reads that table, and
 * getSupportedChainInfos turns the ids into ordered ChainInfo entries.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object CyberConnectAAProvider: IAAProvider {
    override val apiName: String = "CYBERCONNECT"
    val uiDisplayName: String = "Cyber Account"

    override var version: String = AAProviderVersion.V1_0_0.nameValue

    /**
     * The key is always the V1_0_0 constant and never the version property, so assigning version
     * leaves this list unchanged. If the key misses, the first table entry is used instead.
     */
    override val supportedChainIds: List<Long>
        get() = chainIdsByVersion[AAProviderVersion.V1_0_0.nameValue] ?: chainIdsByVersion.values.toList()[0]

    fun getSupportedChainInfos(): List<ChainInfo> {
        val supportedChainIds = this.supportedChainIds
        return ChainInfo.getAllChains().filter { it.isEvmChain() }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)
    }

    val batchTx = false

    private val chainIdsByVersion = mutableMapOf(
        // v1.0.0 supported Chains
        "1.0.0" to mutableListOf(
            1L,
            11155111L,
            56L,
            97L,
            10L,
            137L,
            8453L,
            59144L,
            42161L,
            204L,
            5611L,
            534352L,
            534351L
        ),
    )
}
