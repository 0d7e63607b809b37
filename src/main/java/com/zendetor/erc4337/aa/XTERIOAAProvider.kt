/*
 * Singleton description of the XTERIO provider. supportedChainIds picks this provider's chain ids
 * out of a version-keyed table, and getSupportedChainInfos matches them against the EVM ChainInfo
 * registry.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object XTERIOAAProvider: IAAProvider {
    override val apiName: String = "XTERIO"
    val uiDisplayName: String = "Xterio Account"

    override var version: String = AAProviderVersion.V1_0_0.nameValue

    /**
     * The key is always the V1_0_0 constant, whatever version holds. A miss falls back to the
     * table's first entry.
     */
    override val supportedChainIds: List<Long>
        get() = chainIdsByVersion[AAProviderVersion.V1_0_0.nameValue] ?: chainIdsByVersion.values.toList()[0]

    /**
     * The result is EVM chains whose id is in the list, sorted by defaultComparator. An id that no
     * ChainInfo carries, for example 2702128 if unregistered, simply does not appear.
     */
    fun getSupportedChainInfos(): List<ChainInfo> {
        val supportedChainIds = this.supportedChainIds
        return ChainInfo.getAllChains().filter { it.isEvmChain() }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)
    }

    val batchTx = true

    private val chainIdsByVersion = mutableMapOf(
        // v1.0.0 supported Chains
        "1.0.0" to mutableListOf(
            2702128L,
            1637451L,
            112358L,
            1637450L,
            1L,
            11155111L,
            56L,
            204L,
            8453L,
            42161L,
            137L,
        ),
    )
}
