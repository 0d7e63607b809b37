/*
 * Sends account-abstraction requests as JSON-RPC calls through a Retrofit client that is built
 * once with basic auth and, in debug builds, body logging. Each rpc method packs an AccountConfig
 * from the current IAAProvider (apiName, version, EOA and, except for smart-account lookup, the
 * chain's API key) with its payload. When the chain id is null, it uses the global one.
 * quickSendTransaction picks a path by fee mode: token mode asks the server to build a user op,
 * while gasless and native modes use a prefetched paymaster quote or fetch one. Each of those
 * paths ends in a signing step or a failure callback on the main dispatcher. The remaining methods
 * pass smart-account lookups and the AA on/off switch to ERC4337Utils.
 */
package com.zendetor.erc4337.aa

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.FeeQuotesResult
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.VerifyingPaymasterToken
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeMode
import com.zendetor.base.iaa.FeeModeGasless
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.iaa.FeeModeToken
import com.zendetor.base.iaa.IAAProvider
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.base.interceptor.BasicAuthInterceptor
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.base.model.EVMTransaction
import com.zendetor.base.model.EVMTransactionUtil
import com.zendetor.base.model.JsonRpcRequest
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.LegacyTransactionData
import com.zendetor.base.model.SmartAccountInfo
import com.zendetor.base.utils.HexUtils
import com.zendetor.base.utils.NetworkUtil
import com.zendetor.base.utils.json2Map
import com.zendetor.base.isSupportedERC4337
import com.zendetor.base.getSupportedERC4337Chains
import com.zendetor.erc4337.utils.ERC4337Utils
import com.blankj.utilcode.util.GsonUtils

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.particle.chains.ChainInfo

import okhttp3.logging.HttpLoggingInterceptor

/**
 * As a Kotlin object, its init runs once on first use, so the project credentials and the debug
 * flag are read at that moment and later changes to them do not reach the client.
 */
object AAServiceProvider {

    /**
     * Assigned only in init; every rpc method here sends through this one instance.
     */
    private val biconomyApi: BiconomyApi

    /**
     * Sent as the jsonrpc field of every request built in this object.
     */
    private const val RPC_VERSION = "2.0"

    /**
     * Read anew on each call, so a provider switched in the AA service applies to the next request
     * built here.
     */
    fun getIAAProvider(): IAAProvider {
        return ParticleNetwork.getAAService().iAAProvider
    }

    init {
        val builder = NetworkUtil.okHttpClient
            .newBuilder()
        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor added below sees the request as the auth interceptor passed it on.
        builder.addInterceptor(
            BasicAuthInterceptor(
                ParticleNetwork.getProjectUUID(),
                ParticleNetwork.getProjectClientID()
            )
        )
        if (ParticleNetwork.isDebug()) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(loggingInterceptor)
        }
        val okHttpClient = builder.build()
        // Every call goes to this one base URL; the method field of each request body names the
        // operation.
        biconomyApi = NetworkUtil.getRetrofit("https://rpc.particle.network", okHttpClient)
            .create(BiconomyApi::class.java)
    }

    suspend fun rpcGetSmartAccount(
        eoaAddresses: List<String>,
        chainId: Long?,
        iAAProviders: List<IAAProvider>? = null,
    ): JsonRpcResponse<List<SmartAccountInfo>> {

        // Without a provider list, the current provider gives one AccountConfig per EOA. With a
        // list, each provider whose supportedChainIds contains the chain adds one config per EOA.
        // For example, three EOAs and two providers, one of which supports the chain, give three
        // configs. If no provider supports the chain, params is an empty list.
        val accounts = if(iAAProviders == null) {
            eoaAddresses.map { eoa ->
                AccountConfig(
                    getIAAProvider().apiName,
                    getIAAProvider().version,
                    eoa
                )
            }
        } else {
            val tmpList = arrayListOf<AccountConfig>()
            iAAProviders.forEach { provider ->
                if(provider.supportedChainIds.contains(chainId ?: ParticleNetwork.getChainId())) {
                    val tmpAccounts = eoaAddresses.map { eoa ->
                        AccountConfig(
                            provider.apiName,
                            provider.version,
                            eoa
                        )
                    }
                    tmpList.addAll(tmpAccounts)
                }
            }
            tmpList
        }
        // No API key is put in these configs, unlike the other requests built here.
        val reqBody = JsonRpcRequest(
            chainId = chainId ?: ParticleNetwork.getChainId(),
            id = UUID.randomUUID().toString(),
            jsonrpc = RPC_VERSION,
            method = BiconomyReqBodyMethod.particleBiconomyGetSmartAccount.value,
            params = accounts
        )
        return biconomyApi.particleBiconomyGetSmartAccount(reqBody)
    }

    suspend fun rpcGetFeeQuotes(
        eoaAddress: String,
        transactions: List<String>,
        chainId: Long?
    ): JsonRpcResponse<FeeQuotesResult> {
        // The API key is the one kept for the chain of the request.
        val apiKey = ERC4337Utils.getERC4337ApiKey(chainId ?: ParticleNetwork.getChainId())
        // Each entry is prefixed hex whose decoded text is JSON, and it is sent as a map rather
        // than as the raw string. Entries are expected in the form deployWalletContract builds.
        val trans = transactions.map { tran ->
            HexUtils.decodeWithPrefix(tran).json2Map()
        }
        val provider = getIAAProvider()

        // The params are a two-element list: the account config, then the list of decoded
        // transaction maps.
        val reqBody = JsonRpcRequest(
            chainId = chainId ?: ParticleNetwork.getChainId(),
            id = UUID.randomUUID().toString(),
            jsonrpc = RPC_VERSION,
            method = BiconomyReqBodyMethod.particleAAGetFeeQuotes.value,
            params = listOf(
                AccountConfig(
                    provider.apiName,
                    provider.version,
                    eoaAddress,
                    apiKey
                ),
                trans
            )
        )
        return biconomyApi.particleBiconomyGetFeeQuotes(reqBody)
    }

    suspend fun rpcCreateUserOp(
        eoaAddress: String,
        transactions: List<String>?,
        feeModeToken: FeeModeToken?,
        chainId: Long?
    ): JsonRpcResponse<VerifyingPaymasterToken> {
        val apiKey = ERC4337Utils.getERC4337ApiKey(chainId ?: ParticleNetwork.getChainId())
        val provider = getIAAProvider()
        val accountConfig = AccountConfig(
            provider.apiName,
            provider.version,
            eoaAddress,
            apiKey
        )
        // With transactions present, each one is decoded and reduced to to/value/data, followed by
        // the fee quote and token paymaster address when feeModeToken is given. Without them, the
        // fee quote and token paymaster address are sent, so feeModeToken must be non-null or the
        // !! throws NullPointerException.
        val reqBody = if (transactions != null)   {
            // Each string is decoded by EVMTransactionUtil, in input order. processTrans then
            // needs each result to be legacy or EIP-1559 with to, value and data all set.
            val evmTrans = arrayListOf<EVMTransaction>().apply {
                transactions.forEach { tx ->
                    add(EVMTransactionUtil.decodeTransaction(tx))
                }
            }

            JsonRpcRequest(
                chainId = chainId ?: ParticleNetwork.getChainId(),
                id = UUID.randomUUID().toString(),
                jsonrpc = RPC_VERSION,
                method = BiconomyReqBodyMethod.particleAAcreateUserOp.value,
                params = listOfNotNull(
                    accountConfig,
                    processTrans(evmTrans),
                    feeModeToken?.feeQuote,
                    feeModeToken?.tokenPaymasterAddress
                )
            )
        } else {
            JsonRpcRequest(
                chainId = chainId ?: ParticleNetwork.getChainId(),
                id = UUID.randomUUID().toString(),
                jsonrpc = RPC_VERSION,
                method = BiconomyReqBodyMethod.particleAAcreateUserOp.value,
                params = listOf(
                    accountConfig,
                    transactions,
                    feeModeToken!!.feeQuote,
                    feeModeToken.tokenPaymasterAddress
                )
            )
        }

        return biconomyApi.particleCreateUserOp(reqBody)
    }

    suspend fun isDeploy(
        eoaAddress: String,
    ): Boolean {
        // Any exception from either lookup is printed and swallowed, so false means either not
        // deployed or not determinable.
        try {
            val smartAccountInfo = getSmartAccount(eoaAddress)
            // The first lookup goes through getSmartAccount. The second, with the flag set to
            // true, runs only when the first did not report the account as deployed, including
            // when it returned null.
            if (smartAccountInfo?.isDeployed == true) return true
            if (ERC4337Utils.getSmartAccount(eoaAddress,true)?.isDeployed == true) return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    suspend fun deployWalletContract(
        messageSigner: MessageSigner,
        feeMode: FeeMode,
    ) {
        // An account is deployed by its first user operation: one empty call from the signer's
        // account to its own address. This returns once that is sent; a refusal is thrown.
        val eoaAddress = messageSigner.eoaAddress()
        // Value 0x0 and data 0x make the call carry no value and no calldata.
        val transaction = GsonUtils.toJson(mapOf("from" to eoaAddress, "to" to eoaAddress, "value" to "0x0", "data" to "0x"))
        val sent = CompletableDeferred<Unit>()
        // The JSON is hex-encoded byte by byte behind a 0x prefix, the form rpcGetFeeQuotes
        // decodes; for example, a byte of 10 becomes 0a. Passing chainId as null makes the global
        // chain apply.
        quickSendTransaction(
            "0x" + transaction.toByteArray().joinToString("") { "%02x".format(it) },
            feeMode,
            messageSigner,
            object : WebServiceCallback<SignOutput> {
                override fun success(output: SignOutput) {
                    sent.complete(Unit)
                }

                override fun failure(errMsg: ErrorInfo) {
                    sent.completeExceptionally(Exception(errMsg.message))
                }
            },
            null
        )
        sent.await()
    }

    suspend fun quickSendTransaction(
        transactions: List<String>,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long?
    ) {
        // Outcomes are reported through sendCallback on Dispatchers.Main rather than returned. An
        // exception anywhere below becomes a failure with code -1 and the exception's message, or
        // an empty string if it has none.
        try {
            if (transactions.isEmpty()) {
                withContext(Dispatchers.Main) {
                    sendCallback.failure(ErrorInfo("transactions is empty", -1))
                }
                return
            }
            // Token mode always asks the server to build a fresh user op through rpcCreateUserOp,
            // with transactions non-null and the chosen fee quote, rather than using prefetched data.
            if (feeMode is FeeModeToken) {
                // Token mode hands over to sendWithFeeQuote, which reports through the same
                // callback.
                sendWithFeeQuote(
                    messageSigner = messageSigner,
                    transactions = transactions,
                    feeModeToken = feeMode,
                    sendCallback = sendCallback,
                    chainId = chainId
                )
                return
            }

            // A quote carried in the fee mode is used as is. Otherwise a fee quote is fetched for
            // these transactions and its gasless part is taken.
            if (feeMode is FeeModeGasless) {
                var gasless = feeMode.verifyingPaymasterGasless
                // run is inline, so the return inside it leaves quickSendTransaction itself after
                // the failure has been reported.
                if (gasless == null) run {
                    val fee =
                        ParticleNetwork.getAAService()
                            .rpcGetFeeQuotes(messageSigner.eoaAddress(), transactions, chainId)
                    gasless = fee.result.verifyingPaymasterGasless
                    if (gasless == null) {
                        withContext(Dispatchers.Main) {
                            sendCallback.failure(ErrorInfo("gasless paymaster is not available", -1))
                        }
                        return
                    }
                }
                // Both values come from the quote and are passed, with the signer and the chain,
                // to quickSendTransactionSign on the main dispatcher.
                val userOp = gasless!!.userOp
                val userOpHash = gasless!!.userOpHash
                withContext(Dispatchers.Main) {
                    quickSendTransactionSign(messageSigner, userOpHash, chainId, userOp, sendCallback)
                }
                return
            }

            if (feeMode is FeeModeNative) {
                var feeNative = feeMode.verifyingPaymasterNative
                // Same flow as the gasless branch, reading the native-paymaster part of the quote
                // and failing with its own message when that part is absent.
                if (feeNative == null) run {
                    val fee =
                        ParticleNetwork.getAAService()
                            .rpcGetFeeQuotes(messageSigner.eoaAddress(), transactions, chainId)
                    feeNative = fee.result.verifyingPaymasterNative
                    if (feeNative == null) {
                        withContext(Dispatchers.Main) {
                            sendCallback.failure(ErrorInfo("native paymaster is not available", -1))
                        }
                        return
                    }
                }
                val userOp = feeNative!!.userOp
                val userOpHash = feeNative!!.userOpHash
                withContext(Dispatchers.Main) {
                    quickSendTransactionSign(messageSigner, userOpHash, chainId, userOp, sendCallback)
                }
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                sendCallback.failure(ErrorInfo(e.message ?: "", -1))
            }
        }
    }

    /**
     * rpcCreateUserOp builds the user op on the server. If the response has no error, its userOp
     * and userOpHash go to sendWithFeeQuoteSign on the main dispatcher. Otherwise the server's
     * message and code reach the failure callback unchanged.
     */
    private suspend fun sendWithFeeQuote(
        messageSigner: MessageSigner,
        transactions: List<String>,
        feeModeToken: FeeModeToken,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long? = null
    ) {
        val verifyingPaymasterTokenResult =
            rpcCreateUserOp(messageSigner.eoaAddress(), transactions, feeModeToken, chainId)
        val error = verifyingPaymasterTokenResult.error
        if (error == null) {
            // result is read only after error has been checked as null.
            val verifyingPaymasterToken = verifyingPaymasterTokenResult.result
            val userOp = verifyingPaymasterToken.userOp
            val userOpHash = verifyingPaymasterToken.userOpHash
            withContext(Dispatchers.Main) {
                sendWithFeeQuoteSign(messageSigner, userOpHash, userOp, chainId, sendCallback)
            }
            return
        }
        val message = error.message
        val code = error.code
        withContext(Dispatchers.Main) {
            sendCallback.failure(ErrorInfo(message, code))
        }
    }

    /**
     * Wraps one transaction in a one-element list, so it passes through the same empty check and
     * fee-mode dispatch.
     */
    suspend fun quickSendTransaction(
        transaction: String,
        feeMode: FeeMode,
        messageSigner: MessageSigner,
        sendCallback: WebServiceCallback<SignOutput>,
        chainId: Long?
    ) = quickSendTransaction(
        transactions = listOf(transaction),
        feeMode = feeMode,
        messageSigner = messageSigner,
        sendCallback = sendCallback,
        chainId = chainId
    )

    /**
     * Sends the given user op after the account config as a two-element params list. The response
     * is returned without inspection, so callers must check its error field.
     */
    suspend fun rpcSendUserOp(
        eoaAddress: String,
        userOp: UserOp,
        chainId: Long?
    ): JsonRpcResponse<String> {
        val apiKey = ERC4337Utils.getERC4337ApiKey(chainId ?: ParticleNetwork.getChainId())
        val provider = getIAAProvider()
        val accountConfig = AccountConfig(
            provider.apiName,
            provider.version,
            eoaAddress,
            apiKey
        )
        val reqBody = JsonRpcRequest(
            chainId = chainId ?: ParticleNetwork.getChainId(),
            id = UUID.randomUUID().toString(),
            jsonrpc = RPC_VERSION,
            method = BiconomyReqBodyMethod.particleAASendUserOp.value,
            params = listOf(
                accountConfig,
                userOp
            )
        )
        return biconomyApi.particleSendUserOp(reqBody)
    }

    /**
     * Only switches the ERC4337Utils flag that isAAModeEnable reads back.
     */
    fun enableAAMode() {
        ERC4337Utils.enable4337()
    }

    fun disableAAMode() {
        ERC4337Utils.disable4337()
    }

    /**
     * Suspending lookup; isDeploy tries this one first.
     */
    suspend fun getSmartAccount(eoaAddress: String): SmartAccountInfo? {
        return ERC4337Utils.getSmartAccount(eoaAddress)
    }

    fun getSmartAccountSync(eoaAddress: String): SmartAccountInfo? {
        return ERC4337Utils.getSmartAccountSync(eoaAddress)
    }

    /**
     * Takes provider name, chain and version explicitly instead of the current provider and the
     * global chain.
     */
    fun getSmartAccountSync(eoaAddress: String, apiName: String, chainId: Long, version: String): SmartAccountInfo? {
        return ERC4337Utils.getSmartAccountSync(eoaAddress, apiName, chainId, version)
    }

    /**
     * Always uses the current provider and the global chain id, whatever chain the rpc methods
     * were given.
     */
    fun getSmartAddress(eoaAddress: String): String? {
        return ERC4337Utils.getSmartAddress(eoaAddress, getIAAProvider().apiName, ParticleNetwork.getChainId(), getIAAProvider().version)
    }

    suspend fun getSmartAccounts(eoaAddresses: List<String>): List<SmartAccountInfo> {
        return ERC4337Utils.getSmartAccounts(eoaAddresses)
    }

    /**
     * A null provider list is passed through to ERC4337Utils unchanged.
     */
    suspend fun getAllProvidersSmartAccounts(eoaAddresses: List<String>, iAAProviders: List<IAAProvider>?): List<SmartAccountInfo> {
        return ERC4337Utils.getAllProvidersSmartAccounts(eoaAddresses, iAAProviders)
    }

    fun isSupportChainInfo(chainInfo: ChainInfo): Boolean {
        return chainInfo.isSupportedERC4337()
    }

    fun getSupportChainInfos(): List<ChainInfo> {
        return ChainInfo.getSupportedERC4337Chains()
    }

    fun isAAModeEnable(): Boolean {
        return ERC4337Utils.is4337Enabled()
    }

    /**
     * Reduces each decoded transaction to to, value and data, keeping input order, and sends no
     * other field. Any type other than LegacyTransactionData is cast to EIP1559TransactionData, so
     * a third type throws ClassCastException. A null to, value or data throws
     * NullPointerException.
     */
    private fun processTrans(trans: List<EVMTransaction>): List<Map<String, String>> {
        val tmpList = arrayListOf<Map<String, String>>()
        trans.forEach { tran ->
            val tmpMap = mutableMapOf<String, String>()
            if (tran is LegacyTransactionData) {
                tmpMap["to"] = tran.to!!
                tmpMap["value"] = tran.value!!
                tmpMap["data"] = tran.data!!
            } else {
                val eip = tran as EIP1559TransactionData
                tmpMap["to"] = eip.to!!
                tmpMap["value"] = eip.value!!
                tmpMap["data"] = eip.data!!
            }
            tmpList.add(tmpMap)
        }
        return tmpList
    }
}
