/*
 * Holds the library's process-wide setup in one object: init stores the chain and project ids that
 * the getters return, registerAAServices builds a lookup of services keyed "apiName-version", and
 * setAAService picks the one getAAService returns. init must run before any getter, because the
 * lateinit fields throw UninitializedPropertyAccessException until they are set. Calling init
 * again replaces them, which switches the current chain. The two ChainInfo extensions read the
 * current service, so setAAService must come first.
 */
package com.zendetor.base

import com.zendetor.base.iaa.IAAService
import network.particle.chains.ChainInfo

/**
 * The host app's entry point: it starts the library with its chain and project ids, and holds the
 * registered AA services and the one that is in use.
 */
object ParticleNetwork {

    private lateinit var chainInfo: ChainInfo
    private lateinit var projectUUID: String
    private lateinit var projectClientID: String
    private var debug = false

    private var registeredAAServices: Map<String, IAAService> = mapOf()
    private var aaService: IAAService? = null

    fun init(chainInfo: ChainInfo, projectUUID: String, projectClientID: String, debug: Boolean = false) {
        this.chainInfo = chainInfo
        this.projectUUID = projectUUID
        this.projectClientID = projectClientID
        this.debug = debug
    }

    fun getChainId(): Long = chainInfo.id

    fun getProjectUUID(): String = projectUUID

    fun getProjectClientID(): String = projectClientID

    fun isDebug(): Boolean = debug

    fun registerAAServices(services: () -> List<IAAService>) {
        // Replaces the whole map, and two services with the same name and version keep the last
        // one. The key is built now, so a later change to a provider's var version does not move
        // it.
        registeredAAServices = services().associateBy {
            serviceKey(it.iAAProvider.apiName, it.iAAProvider.version)
        }
    }

    /**
     * The registered services, keyed by their provider's name and version.
     */
    fun getRegisterAAServices(): Map<String, IAAService> = registeredAAServices

    fun getAAServiceByNameVersion(name: String, version: String): IAAService? =
        registeredAAServices[serviceKey(name, version)]

    fun setAAService(service: IAAService?) {
        aaService = service
    }

    fun getAAService(): IAAService = aaService!!

    fun isAAServiceEnable(): Boolean = aaService != null

    private fun serviceKey(name: String, version: String) = "$name-$version"
}

/**
 * Whether the provider of the current AA service lists this chain.
 */
fun ChainInfo.isSupportedERC4337(): Boolean =
    ParticleNetwork.getAAService().iAAProvider.supportedChainIds.contains(id)

/**
 * Every known chain that the provider of the current AA service lists.
 */
fun ChainInfo.Companion.getSupportedERC4337Chains(): List<ChainInfo> =
    getAllChains().filter { it.isSupportedERC4337() }
