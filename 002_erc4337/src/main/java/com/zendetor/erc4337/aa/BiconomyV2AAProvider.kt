package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object BiconomyV2AAProvider : IAAProvider {

    /**
     * The only key is "2.0.0", so any other version value resolves to this list through the
     * fallback below.
     */
    private var supportedChainIdMap = mutableMapOf(
        "2.0.0" to mutableListOf<Long>(
            1,11155111,137,80002,56,97,42161,42170,421614,10,11155420,43114,43113,8453,84532,1101,
            2442,59144,204,5611,5000,5003,169,9980,1284,534352,534351,81457,168587773,196,195,100,
            10200,7000,7001
        )
    )

    override var version = AAProviderVersion.V2_0_0.nameValue

    /**
     * Same apiName as BiconomyV1AAProvider; the version field separates them.
     */
    override val apiName: String
        get() = "BICONOMY"

    val uiDisplayName: String
        get() = "Biconomy Account 2.0.0"

    // Falls back to the first listed version's chains when the current version has no entry
    override val supportedChainIds: List<Long>
        get() {
            return supportedChainIdMap.get(version) ?: supportedChainIdMap.values.toList().get(0)
        }

    val batchTx: Boolean
        get() = true

    /**
     * Rebuilt on each access, so a changed version is reflected immediately.
     */
    val supportedChainInfos: List<ChainInfo>
        get() = ChainInfo.getAllChains().filter { it.isEvmChain }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)
}
