package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object BiconomyV2AAProvider : IAAProvider {

    /**
     * This shares the apiName "BICONOMY" with BiconomyV1AAProvider, so version alone separates the
     * two.
     */
    override val apiName = "BICONOMY"

    val uiDisplayName = "Biconomy Account 2.0.0"

    val batchTx = true

    override var version: String = AAProviderVersion.V2_0_0.nameValue

    /**
     * There is only one key, so every version value resolves to this list, either directly or
     * through the fallback in supportedChainIds.
     */
    private var chainIdsByVersion: MutableMap<String, MutableList<Long>> =
        mutableMapOf(
            // implementation 2.0.0
            Pair(
                "2.0.0",
                mutableListOf<Long>(
                    // Ethereum Mainnet
                    1,
                    // Ethereum Sepolia Testnet
                    11155111,
                    // Polygon Mainnet
                    137,
                    // Polygon Amoy Testnet
                    80002,
                    // BNB Smart Chain Mainnet
                    56,
                    // BNB Smart Chain Testnet
                    97,
                    //Arbitrum one
                    42161,
                    //Arbitrum Nova
                    42170,
                    // Arbitrum Sepolia Testnet
                    421614,
                    // Optimism (OP Mainnet)
                    10,
                    // Optimism Sepolia Testnet
                    11155420,
                    // Avalanche C-Chain
                    43114,
                    // Avalanche Fuji Testnet
                    43113,
                    // Base (OP Stack)
                    8453,
                    // Base Sepolia Testnet
                    84532,
                    // Polygon zkEVM Mainnet
                    1101,
                    2442,
                    // Linea Mainnet
                    59144,
                    // opBNB Mainnet
                    204,
                    // opBNB Testnet
                    5611,
                    // Mantle Mainnet
                    5000,
                    // Mantle Sepolia Testnet
                    5003,
                    // Manta Pacific Mainnet
                    169,
                    // Manta Pacific Testnet
                    3441005,
                    9980,
                    // Moonbeam
                    1284,
                    // Scroll Mainnet
                    534352,
                    // Scroll Sepolia Testnet
                    534351,
                    // Blast Mainnet
                    81457,
                    // Blast Sepolia
                    168587773,
                    196,
                    195,
                    // Gnosis
                    100,
                    // Gnosis Chiado Testnet
                    10200,
                    // ZetaChain Mainnet
                    7000,
                    // ZetaChain Testnet
                    7001,
                    80085
                )
            ),
        )


    /**
     * This is rebuilt on every access: only EVM chains whose id is listed are kept, ordered by
     * ChainInfo.defaultComparator. Ids with no known ChainInfo are dropped.
     */
    val supportedChainInfos: List<ChainInfo>
        get() = ChainInfo.getAllChains()
            .filter {
                it.isEvmChain()
            }.filter {
                supportedChainIds.contains(it.id)
            }
            .sortedWith(ChainInfo.defaultComparator)

    // falls back to the first version's list when the current version has none
    override val supportedChainIds: List<Long>
        get() {
            // mutableMapOf keeps insertion order, so [0] is the "2.0.0" list. For example, version
            // "3.0.0" has no key and yields that list. An empty map would throw
            // IndexOutOfBoundsException.
            return chainIdsByVersion[version] ?: chainIdsByVersion.values.toList()[0]
        }

}
