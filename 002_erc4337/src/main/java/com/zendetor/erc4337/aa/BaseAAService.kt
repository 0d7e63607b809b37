package com.zendetor.erc4337.aa

import com.zendetor.base.data.FeeQuotesResult
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.VerifyingPaymasterToken
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.iaa.FeeModeToken
import com.zendetor.base.iaa.IAAProvider
import com.zendetor.base.iaa.IAAService
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.SmartAccountInfo
import network.particle.chains.ChainInfo

/**
 * Every default here forwards straight to AAServiceProvider, so implementers only supply
 * iAAProvider and the AA mode flag read by isAAModeEnable is held there, not per implementer.
 */
interface BaseAAService : IAAService {

    override val iAAProvider: IAAProvider

    override suspend fun rpcGetSmartAccount(
        eoaAddresses: List<String>,
        chainId: Long?,
        iAAProviders: List<IAAProvider>?
    ): JsonRpcResponse<List<SmartAccountInfo>>? {
        return AAServiceProvider.rpcGetSmartAccount(eoaAddresses, chainId, iAAProviders)
    }

    override suspend fun rpcGetFeeQuotes(
        eoaAddress: String,
        transactions: List<String>,
        chainId: Long?
    ): JsonRpcResponse<FeeQuotesResult>? {
        return AAServiceProvider.rpcGetFeeQuotes(eoaAddress, transactions, chainId)
    }

    /**
     * chainId defaults to null; what a null chain selects is decided inside AAServiceProvider.
     */
    suspend fun rpcCreateUserOp(
        eoaAddress: String,
        transactions: List<String>?,
        feeModeToken: FeeModeToken?,
        chainId: Long? = null,
    ): JsonRpcResponse<VerifyingPaymasterToken>? {
        return AAServiceProvider.rpcCreateUserOp(eoaAddress,transactions,feeModeToken,chainId)
    }

    /**
     * A null result is passed through unchanged, so callers must handle it separately from false.
     */
    suspend fun isDeploy(eoaAddress: String): Boolean? {
        return AAServiceProvider.isDeploy(eoaAddress)
    }

    suspend fun deployWalletContract(messageSigner: MessageSigner, feeMode: FeeMode) {
        AAServiceProvider.deployWalletContract(messageSigner, feeMode)
    }

    suspend fun quickSendTransaction(
        transactions: List<String>,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    ) {
        AAServiceProvider.quickSendTransaction(transactions, feeMode, messageSigner, sendCallback, chainId)
    }

    /**
     * Single-string overload of the list form above, with the same arguments and defaults.
     */
    suspend fun quickSendTransaction(
        transactions: String,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    ) {
        AAServiceProvider.quickSendTransaction(transactions,feeMode,messageSigner,sendCallback,chainId)
    }

    suspend fun rpcSendUserOp(
        eoaAddress: String,
        userOp: UserOp,
        chainId: Long? = null
    ): JsonRpcResponse<String>? {
        return AAServiceProvider.rpcSendUserOp(eoaAddress, userOp, chainId)
    }

    fun enableAAMode() {
        AAServiceProvider.enableAAMode()
    }

    fun disableAAMode() {
        AAServiceProvider.disableAAMode()
    }

    suspend fun getSmartAccount(eosAddress: String): SmartAccountInfo? {
        return AAServiceProvider.getSmartAccount(eosAddress)
    }

    fun getSmartAccountSync(eosAddress: String): SmartAccountInfo? {
        return AAServiceProvider.getSmartAccountSync(eosAddress)
    }

    /**
     * Unlike the one-argument form, this lookup names the provider's apiName, chain and version
     * explicitly.
     */
    override fun getSmartAccountSync(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): SmartAccountInfo? {
        return AAServiceProvider.getSmartAccountSync(eoaAddress, apiName, chainId, version)
    }

    fun getSmartAddress(eosAddress: String): String? {
        return AAServiceProvider.getSmartAddress(eosAddress)
    }

    suspend fun getSmartAccounts(eosAddresses: List<String>): List<SmartAccountInfo>? {
        return AAServiceProvider.getSmartAccounts(eosAddresses)
    }

    // Queries the smart accounts across every known AA provider
    suspend fun getAllProvidersSmartAccounts(eosAddresses: List<String>): List<SmartAccountInfo>? {
        // This list is fixed, so a provider left out of it never has its accounts returned here.
        return AAServiceProvider.getAllProvidersSmartAccounts(eosAddresses, listOf(
            BiconomyV1AAProvider, BiconomyV2AAProvider,
            SimpleV1AAProvider, SimpleV2AAProvider, CyberConnectAAProvider, LightAAProvider,
            XTERIOAAProvider))
    }

    fun isSupportChainInfo(chainInfo: ChainInfo): Boolean {
        return AAServiceProvider.isSupportChainInfo(chainInfo)
    }

    fun getSupportChainInfos(): List<ChainInfo> {
        return AAServiceProvider.getSupportChainInfos()
    }

    fun isAAModeEnable(): Boolean {
        return AAServiceProvider.isAAModeEnable()
    }
}
