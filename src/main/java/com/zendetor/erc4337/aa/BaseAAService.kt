/*
 * Defines an account-abstraction service interface in which every member with a body forwards its
 * arguments unchanged to the shared AAServiceProvider. An implementation has to supply
 * iAAProvider, plus whatever IAAService leaves abstract. None of these default bodies passes
 * iAAProvider along. getAllProvidersSmartAccounts is the only member that adds arguments of its
 * own: a fixed provider list.
 */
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

interface BaseAAService : IAAService {

    /**
     * Left abstract here, so each implementing service names its own provider.
     */
    override val iAAProvider: IAAProvider

    /**
     * RPC Get Smart Account
     * */
    override suspend fun rpcGetSmartAccount(
        eoaAddresses: List<String>,
        chainId: Long?,
        iAAProviders: List<IAAProvider>?
    ): JsonRpcResponse<List<SmartAccountInfo>> {
        // The optional chainId and provider list are passed through as given, including null.
        return AAServiceProvider
            .rpcGetSmartAccount(eoaAddresses, chainId, iAAProviders)
    }

    /**
     * RPC Fee Quotes
     * */
    override suspend fun rpcGetFeeQuotes(
        eoaAddress: String,
        transactions: List<String>,
        chainId: Long?
    ): JsonRpcResponse<FeeQuotesResult> {
        return AAServiceProvider
            .rpcGetFeeQuotes(eoaAddress, transactions, chainId)
    }

    /**
     * RPC Create User Operation
     * */
    suspend fun rpcCreateUserOp(
        eoaAddress: String,
        transactions: List<String>?,
        feeModeToken: FeeModeToken?,
        chainId: Long? = null,
    ): JsonRpcResponse<VerifyingPaymasterToken>? {
        // The response is nullable, unlike the two overrides above, so callers must handle a null
        // result as well as an RPC error.
        return AAServiceProvider
            .rpcCreateUserOp(eoaAddress, transactions, feeModeToken, chainId)
    }

    suspend fun isDeploy(
        eoaAddress: String
    ): Boolean? {
        // The result is a nullable Boolean, so callers must treat null separately from false.
        return AAServiceProvider.isDeploy(eoaAddress)
    }

    suspend fun deployWalletContract(
        messageSigner: MessageSigner,
        feeMode: FeeMode
    ) {
        // Returns nothing, so the caller gets no deploy result from this call.
        return AAServiceProvider
            .deployWalletContract(messageSigner, feeMode)
    }

    /**
     * Overload for a list of transactions. The outcome arrives through sendCallback rather than a
     * return value.
     */
    suspend fun quickSendTransaction(
        transactions: List<String>,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    ) {
        return AAServiceProvider
            .quickSendTransaction(
                transactions, feeMode,
                messageSigner, sendCallback, chainId
            )
    }

    /**
     * Overload for a single transaction string. The compiler picks between the two overloads by
     * the static type of transactions.
     */
    suspend fun quickSendTransaction(
        transactions: String,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    ) {
        return AAServiceProvider
            .quickSendTransaction(
                transactions, feeMode,
                messageSigner, sendCallback, chainId
            )
    }

    /**
     * RPC Send User Operation
     * */
    suspend fun rpcSendUserOp(
        eoaAddress: String,
        userOp: UserOp,
        chainId: Long? = null
    ): JsonRpcResponse<String>? {
        // The result is nullable, so a missing response must be handled apart from an RPC error.
        return AAServiceProvider
            .rpcSendUserOp(eoaAddress, userOp, chainId)
    }

    /**
     * enable AA mode
     * */
    fun enableAAMode() {
        // Takes no provider argument, so the switch is not tied to this service's iAAProvider.
        // isAAModeEnable reads the state back.
        AAServiceProvider.enableAAMode()
    }

    /**
     * disable AA mode
     * */
    fun disableAAMode() {
        AAServiceProvider.disableAAMode()
    }

    /**
     * get smart-contract-info
     * */
    suspend fun getSmartAccount(eoaAddress: String): SmartAccountInfo? {
        return AAServiceProvider.getSmartAccount(eoaAddress)
    }

    /**
     * Non-suspending counterpart of getSmartAccount, for callers outside a coroutine.
     */
    fun getSmartAccountSync(eoaAddress: String): SmartAccountInfo? {
        return AAServiceProvider.getSmartAccountSync(eoaAddress)
    }

    /**
     * Unlike the one-argument form, here the caller fixes apiName, chainId and version, and all
     * four are forwarded as given.
     */
    override fun getSmartAccountSync(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): SmartAccountInfo? {
        return AAServiceProvider
            .getSmartAccountSync(eoaAddress, apiName, chainId, version)
    }

    /**
     * get smart-address
     * relate to eoaAddress
     * */
    fun getSmartAddress(eoaAddress: String): String? {
        return AAServiceProvider.getSmartAddress(eoaAddress)
    }

    /**
     * get smart-contract-info in bulk
     * */
    suspend fun getSmartAccounts(eoaAddresses: List<String>): List<SmartAccountInfo>? {
        return AAServiceProvider.getSmartAccounts(eoaAddresses)
    }

    suspend fun getAllProvidersSmartAccounts(eoaAddresses: List<String>):
            List<SmartAccountInfo> {
        // Queries a fixed list of seven providers whatever this service's iAAProvider is. Unlike
        // getSmartAccounts, the result type is non-null.
        return AAServiceProvider.getAllProvidersSmartAccounts(eoaAddresses,
            listOf<IAAProvider>(
                BiconomyV1AAProvider,
                BiconomyV2AAProvider,
                SimpleAAProvider,
                SimpleV2AAProvider,
                CyberConnectAAProvider,
                LightAAProvider,
                XTERIOAAProvider
            )
        )
    }

    fun isSupportChainInfo(chainInfo: ChainInfo): Boolean {
        // Support is answered by AAServiceProvider rather than by reading
        // iAAProvider.supportedChainIds here.
        return AAServiceProvider
            .isSupportChainInfo(chainInfo)
    }

    fun getSupportChainInfos(): List<ChainInfo> {
        return AAServiceProvider.getSupportChainInfos()
    }

    fun isAAModeEnable(): Boolean {
        // Reports the state set by enableAAMode and disableAAMode.
        return AAServiceProvider.isAAModeEnable()
    }

}
