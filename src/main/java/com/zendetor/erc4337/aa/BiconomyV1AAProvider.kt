package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object BiconomyV1AAProvider : IAAProvider {

    /**
     * This is the same apiName as BiconomyV2AAProvider, so version is what tells the two apart.
     */
    override val apiName = "BICONOMY"

    val uiDisplayName = "Biconomy Account 1.0.0"

    val batchTx = true

    /**
     * This is a var: changing it selects another key in chainIdsByVersion. Any value without a key
     * falls back to the first list.
     */
    override var version: String = AAProviderVersion.V1_0_0.nameValue

    private var chainIdsByVersion: MutableMap<String, MutableList<Long>> =
        mutableMapOf(
            // implementation 1.0.0
            Pair(
                "1.0.0",
                mutableListOf<Long>(
                    // Ethereum Mainnet
                    1,
                    // Ethereum Testnet Goerli
                    5,
                    // Polygon Mainnet
                    137,
                    // Polygon Amoy Testnet
                    80002,
                    // BNB Smart Chain Mainnet
                    56,
                    // BNB Smart Chain Testnet
                    97,
                    // Arbitrum One
                    42161,
                    // Arbitrum Nova
                    42170,
                    // Optimism (OP Mainnet)
                    10,
                    // Avalanche C-Chain
                    43114,
                    // Avalanche Fuji Testnet
                    43113,
                    // Base (OP Stack)
                    8453,
                    // Polygon zkEVM Mainnet
                    1101,
                    // Linea Goerli Testnet
                    59140,
                )
            ),
        )


    /**
     * This is recomputed on every access. A listed id with no EVM ChainInfo is silently dropped.
     */
    val supportedChainInfos: List<ChainInfo>
        get() = ChainInfo.getAllChains()
            .filter {
                it.isEvmChain()
            }.filter {
                supportedChainIds.contains(it.id)
            }.sortedWith(ChainInfo.defaultComparator)

    // falls back to the first version's list when the current version has none
    override val supportedChainIds: List<Long>
        get() = chainIdsByVersion[version]
            ?: chainIdsByVersion.values.toList()[0]

}
