/*
 * Stores ERC-4337 settings in a named SharedPreferences store and caches smart account records
 * from the AA service in a local database. The enable flag and the per-chain API key map are read
 * and written synchronously, with the map kept as a Gson JSON string. The suspend lookups call
 * rpcGetSmartAccount and, on success, pass the results to saveSmartAccountInfos. That method turns
 * each account into one table row per supported chain of each matching provider, then writes them
 * all in one DAO call. The sync lookups only query that database and make no network call.
 */
package com.zendetor.erc4337.utils

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.reflect.TypeToken
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.iaa.IAAProvider
import com.zendetor.base.model.JsonRpcResponse
import com.zendetor.base.model.SmartAccountInfo
import com.zendetor.erc4337.infrastructure.DBService
import com.zendetor.erc4337.infrastructure.db.table.SmartAccountInfoTable

object ERC4337Utils {
    /**
     * Every preference read or write in this object goes to this store through getSPUtils.
     */
    private val SP_ERC4337 = "sp_auth_erc4337"

    fun enable4337() {
        getSPUtils().put(Constants.KEY_ENABLE4337, true)
    }

    fun disable4337() {
        getSPUtils().put(Constants.KEY_ENABLE4337, false)
    }

    fun is4337Enabled(): Boolean {
        // Returns false until enable4337 or disable4337 has been called.
        return getSPUtils().getBoolean(Constants.KEY_ENABLE4337, false)
    }

    fun setERC4337ApiKeys(apiKeys: Map<Long, String>) {
        getSPUtils().put(Constants.KEY_4337_APIKEYS, GsonUtils.toJson(apiKeys))
    }

    fun getERC4337ApiKeys(): Map<Long, String> {
        // The "{}" default makes an unset key parse to an empty map.
        val strApiKeys = getSPUtils().getString(Constants.KEY_4337_APIKEYS, "{}")
        // The TypeToken keeps the generic map type so Gson can turn the JSON object's string keys
        // back into Long chain ids.
        val type = object : TypeToken<Map<Long, String?>?>() {}.type
        return GsonUtils.fromJson(strApiKeys, type)
    }

    fun getERC4337ApiKey(chainId: Long): String? {
        val maps = getERC4337ApiKeys()
        // A chain id that is absent and one stored with a null value both give null.
        return if (maps.containsKey(chainId)) maps[chainId] else null
    }

    /**
     * With isRpc false, a database hit for the active provider's name and version on the current
     * chain returns without a network call. With isRpc true, the RPC is always made.
     */
    suspend fun getSmartAccount(
        eoaAddress: String, isRpc: Boolean = false
    ): SmartAccountInfo? {
        val resp: JsonRpcResponse<List<SmartAccountInfo>>
        if (isRpc) {
            resp = ParticleNetwork.getAAService().rpcGetSmartAccount(listOf(eoaAddress))
        } else {
            val name = ParticleNetwork.getAAService().iAAProvider.apiName
            val version = ParticleNetwork.getAAService().iAAProvider.version
            val info = DBService.getSmartAccountInfoDao()
                .getSmartAccount(eoaAddress, name, ParticleNetwork.getChainId(), version)
            if (info != null) {
                return info
            }
            resp = ParticleNetwork.getAAService().rpcGetSmartAccount(listOf(eoaAddress))
        }
        // On a failed response nothing is saved and the caller gets null.
        if (!resp.isSuccess) {
            return null;
        }
        val smartAccountInfo = resp.result[0]

        // save
        saveSmartAccountInfos(listOf(smartAccountInfo))

        return smartAccountInfo
    }

    // get smart accounts of several EOA addresses
    suspend fun getSmartAccounts(
        eoaAddresses: List<String>,
    ): List<SmartAccountInfo> {
        // No database lookup happens here, so every call makes the RPC.
        val resp =
            ParticleNetwork.getAAService().rpcGetSmartAccount(eoaAddresses)
        if (!resp.isSuccess) {
            return listOf()
        }

        saveSmartAccountInfos(resp.result)

        return resp.result
    }

    suspend fun getAllProvidersSmartAccounts(
        eoaAddresses: List<String>,
        iAAProviders: List<IAAProvider>?
    ): List<SmartAccountInfo> {
        val resp = ParticleNetwork.getAAService()
            .rpcGetSmartAccount(eoaAddresses, null, iAAProviders)
        if (!resp.isSuccess) {
            return listOf()
        }

        // Passing the providers limits the saved rows to those providers instead of all registered
        // ones.
        saveSmartAccountInfos(resp.result, iAAProviders)

        return resp.result
    }

    /**
     * Uses the active provider's name and version and the current chain id as the lookup key.
     */
    fun getSmartAccountSync(
        eoaAddress: String
    ): SmartAccountInfo? {
        val apiName = ParticleNetwork.getAAService().iAAProvider.apiName
        val version = ParticleNetwork.getAAService().iAAProvider.version
        return DBService.getSmartAccountInfoDao()
            .getSmartAccount(eoaAddress, apiName, ParticleNetwork.getChainId(), version)
    }

    fun getSmartAccountSync(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): SmartAccountInfo? {
        return DBService.getSmartAccountInfoDao().getSmartAccount(eoaAddress, apiName, chainId, version)
    }

    fun getSmartAddress(eoaAddress: String): String? {
        // Only the EOA address is passed, with no provider, chain or version filter.
        return DBService.getSmartAccountInfoDao().getSmartAddress(eoaAddress)
    }

    fun getSmartAddress(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String
    ): String? {
        return DBService.getSmartAccountInfoDao()
            .getSmartAddressNew(eoaAddress, apiName, chainId, version)
    }

    suspend fun saveSmartAccountInfos(
        smartAccountInfos: List<SmartAccountInfo>,
        iAAProviders: List<IAAProvider>? = null
    ) {
        val smartAccountInfoTables: MutableList<SmartAccountInfoTable> = ArrayList()

        // given providers are narrowed to those matching an account; otherwise all registered providers are used
        val providers = iAAProviders?.filter { provider ->
            smartAccountInfos.any {
                // The filter keeps a provider when its apiName contains the account name. Row
                // creation below needs exact equality, so a provider kept only by a partial match
                // adds no rows.
                provider.apiName.contains(
                    it.name
                )
            }
        } ?: ParticleNetwork.getRegisterAAServices().values.toList().map { iaaService -> iaaService.iAAProvider }

        // Rows are providers × supported chains × accounts with a matching name. For example, one
        // provider with 3 chains and 2 matching accounts gives 6 rows.
        for (provider in providers) {
            val allChainIds = provider.supportedChainIds
            val name = provider.apiName
            for (chainId in allChainIds) {
                for (smartAccountInfo in smartAccountInfos) {
                    if (name == smartAccountInfo.name) {
                        // An account fetched on another chain tells nothing about deployment here,
                        // so this row keeps the deployment flag stored for the same account on
                        // this chain, or false when none is stored. Only the row of the account's
                        // own chain takes its isDeployed.
                        val preSmartAccount = ParticleNetwork.getAAService()
                            .getSmartAccountSync(
                                smartAccountInfo.eoaAddress, name, chainId,
                                smartAccountInfo.version
                            )
                        smartAccountInfoTables.add(
                            SmartAccountInfoTable(
                                chainId,
                                0,
                                smartAccountInfo.entryPointAddress,
                                smartAccountInfo.eoaAddress,
                                smartAccountInfo.factoryAddress ?: "",
                                smartAccountInfo.fallBackHandlerAddress ?: "",
                                smartAccountInfo.implementationAddress ?: "",
                                smartAccountInfo.index,
                                if (smartAccountInfo.chainId == chainId) smartAccountInfo.isDeployed else preSmartAccount?.isDeployed
                                    ?: false,
                                smartAccountInfo.owner,
                                smartAccountInfo.smartAccountAddress,
                                0,
                                smartAccountInfo.version,
                                smartAccountInfo.name
                            )
                        )
                    }
                }
            }
        }

        // All rows go to the DAO in a single call. If no provider matches, the list is empty.
        DBService.getSmartAccountInfoDao().addSmartAccountInfos(smartAccountInfoTables)
    }

    /**
     * SPUtils.getInstance returns the preferences instance for this store name.
     */
    private fun getSPUtils(): SPUtils {
        return SPUtils.getInstance(SP_ERC4337)
    }
}
