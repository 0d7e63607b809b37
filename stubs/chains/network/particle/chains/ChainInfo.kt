/*
 * Stand-in for the outside chain-info library (network.particle.chains), which can't be had here:
 * only the members this library calls, over a small table of real public chains.
 */
package network.particle.chains

data class ChainInfo(val id: Long, val name: String, val chainType: String = EVM) {

    fun isEvmChain(): Boolean = chainType == EVM

    companion object {
        private const val EVM = "evm"

        private val allChains = listOf(
            ChainInfo(1, "Ethereum"),
            ChainInfo(11155111, "Ethereum Sepolia"),
            ChainInfo(5, "Ethereum Goerli"),
            ChainInfo(137, "Polygon"),
            ChainInfo(80002, "Polygon Amoy"),
            ChainInfo(56, "BNB Chain"),
            ChainInfo(97, "BNB Chain Testnet"),
            ChainInfo(10, "Optimism"),
            ChainInfo(42161, "Arbitrum One"),
            ChainInfo(421613, "Arbitrum Goerli"),
            ChainInfo(8453, "Base"),
            ChainInfo(43114, "Avalanche"),
            ChainInfo(59144, "Linea"),
            ChainInfo(204, "opBNB"),
            ChainInfo(5000, "Mantle"),
            ChainInfo(100, "Gnosis"),
            ChainInfo(534352, "Scroll"),
            ChainInfo(324, "zkSync Era"),
            ChainInfo(101, "Solana", "solana"),
            ChainInfo(103, "Solana Devnet", "solana"),
        )

        fun getAllChains(): List<ChainInfo> = allChains

        /**
         * Chains in alphabetical order of their names.
         */
        val defaultComparator: Comparator<ChainInfo> = compareBy { it.name }
    }
}
