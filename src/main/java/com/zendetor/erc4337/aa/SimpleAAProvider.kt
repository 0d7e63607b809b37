/*
 * Singleton description of the SIMPLE provider, which sets batchTx to true. Its version-keyed
 * chain table is read through supportedChainIds and then mapped by getSupportedChainInfos onto the
 * known EVM ChainInfo list.
 */
package com.zendetor.erc4337.aa

import androidx.annotation.Keep
import com.zendetor.base.iaa.IAAProvider
import network.particle.chains.ChainInfo

@Keep
object SimpleAAProvider: IAAProvider {
    override val apiName: String = "SIMPLE"
    val uiDisplayName: String = "Simple Account"

    override var version: String = AAProviderVersion.V1_0_0.nameValue

    /**
     * The key comes from the V1_0_0 constant, not from the mutable version. Because the table
     * holds one entry, a missed key still falls back to that same list. The fallback index [0]
     * would throw only if the table were empty.
     */
    override val supportedChainIds: List<Long>
        get() = chainIdsByVersion[AAProviderVersion.V1_0_0.nameValue] ?: chainIdsByVersion.values.toList()[0]

    fun getSupportedChainInfos(): List<ChainInfo> {
        // The getter is read once into a local here rather than once per chain inside the filter
        // lambda.
        val supportedChainIds = this.supportedChainIds
        return ChainInfo.getAllChains().filter { it.isEvmChain() }
            .filter { supportedChainIds.contains(it.id) }
            .sortedWith(ChainInfo.defaultComparator)
    }

    val batchTx = true

    /**
     * The 70 ids are typed as Long because some exceed Int range, for example 202402181627.
     * contains scans this list linearly for every EVM chain, and listing an id twice would not
     * change the result.
     */
    private val chainIdsByVersion = mutableMapOf(
        // v1.0.0 supported Chains
        "1.0.0" to mutableListOf(
            1L,
            11155111L,
            17000L,
            137L,
            80002L,
            56L,
            97L,
            204L,
            5611L,
            42161L,
            42170L,
            421614L,
            43114L,
            43113L,
            8453L,
            84532L,
            59144L,
            59141L,
            10L,
            11155420L,
            169L,
            3441005L,
            5000L,
            5003L,
            534352L,
            534351L,
            100L,
            10200L,
            424L,
            58008L,
            88L,
            89L,
            1284L,
            1285L,
            1287L,
            1101L,
            250L,
            4002L,
            9980L,
            1715L,
            42766L,
            43851L,
            167000L,
            167009L,
            196L,
            195L,
            3776L,
            6038361L,
            12008L,
            12015L,
            7000L,
            7001L,
            1116L,
            1115L,
            34443L,
            919L,
            888888888L,
            28122024L,
            81457L,
            168587773L,
            80085L,
            112358L,
            1637450L,
            202402181627L,
            13473L,
            2241L,
            9990L,
            7560L,
            111557560L,
            1224L,
        ),
    )
}
