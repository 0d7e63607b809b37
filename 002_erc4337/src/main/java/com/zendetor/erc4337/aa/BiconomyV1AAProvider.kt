package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object BiconomyV1AAProvider : IAAProvider {

    /**
     * Keyed by version string; with a single "1.0.0" entry, any other version falls back to this
     * list.
     */
    private var supportedChainIdMap = mutableMapOf(
        "1.0.0" to mutableListOf<Long>(
            1,5,137,56,97,42161,42170,10,43114,43113,8453,1101,59140,
        )
    )

    override var version = AAProviderVersion.V1_0_0.nameValue

    /**
     * Shared with BiconomyV2AAProvider; only version tells the two apart.
     */
    override val apiName: String
        get() = "BICONOMY"

    val uiDisplayName: String
        get() = "Biconomy Account 1.0.0"

    // Falls back to the first listed version's chains when the current version has no entry
    override val supportedChainIds: List<Long>
        get() {
            return supportedChainIdMap.get(version) ?: supportedChainIdMap.values.toList().get(0)
        }

    val batchTx: Boolean
        get() = true

    /**
     * Recomputed on every read: EVM chains in supportedChainIds, sorted by the default comparator.
     */
    val supportedChainInfos: List<ChainInfo>
        get() = ChainInfo.getAllChains().filter { it.isEvmChain }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)

}
