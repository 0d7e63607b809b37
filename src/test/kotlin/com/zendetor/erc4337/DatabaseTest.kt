/*
 * Checks how the current AA service stores smart accounts locally. The first fetch writes one row
 * per listed chain, and later lookups answer from the database without a request. Sending a user
 * operation marks the account deployed on the current chain only. Each test runs after
 * TestHost.start, and the service getter rereads the current service so that a re-init takes
 * effect.
 */
package com.zendetor.erc4337

import com.zendetor.base.ParticleNetwork
import com.zendetor.erc4337.TestHost.EOA
import com.zendetor.erc4337.TestHost.EOA2
import com.zendetor.erc4337.TestHost.lastRequest
import com.zendetor.erc4337.TestHost.tx
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.BiconomyV2AAProvider
import com.zendetor.stubs.AAStandInServer
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val service get() = ParticleNetwork.getAAService() as BaseAAService

    @Before
    fun start() = TestHost.start()

    /**
     * Reads the stored row without a request; the defaults match the BiconomyV2 provider that the
     * fetched accounts come from.
     */
    private fun stored(eoa: String, chainId: Long, name: String = "BICONOMY", version: String = "2.0.0") =
        service.getSmartAccountSync(eoa, name, chainId, version)

    /** Sends one signed user operation from the account on the current chain. */
    private suspend fun sendOneOp(eoa: String) {
        val created = service.rpcCreateUserOp(eoa, listOf(tx("""{"to":"$eoa","value":"0x0","data":"0x"}""")), null)!!.result
        // The server refuses an unsigned operation, so any signature is set before sending.
        created.userOp.signature = "0x01"
        assertTrue(service.rpcSendUserOp(eoa, created.userOp)!!.isSuccess)
    }

    @Test
    fun getSmartAccountFetchesOnceThenAnswersFromTheDatabase() = runBlocking {
        assertNull(service.getSmartAccountSync(EOA))
        // Discards the request recorded so far, so the later checks see only newer traffic.
        lastRequest()
        val fetched = service.getSmartAccount(EOA)!!
        assertNotNull(lastRequest())
        // One fetch has stored a row for every chain the provider lists, not only the current one.
        for (chainId in BiconomyV2AAProvider.supportedChainIds) {
            assertEquals(fetched.smartAccountAddress, stored(EOA, chainId)!!.smartAccountAddress)
        }
        assertEquals(fetched.smartAccountAddress, service.getSmartAccount(EOA)!!.smartAccountAddress)
        // The second lookup was answered from the database; no request reached the server.
        assertNull(lastRequest())
        assertEquals(fetched.smartAccountAddress, service.getSmartAccountSync(EOA)!!.smartAccountAddress)
        assertEquals(fetched.smartAccountAddress, service.getSmartAddress(EOA))
    }

    @Test
    fun getSmartAccountsFetchesBothInOneRequestAndStoresThem() = runBlocking {
        val before = AAStandInServer.server.requestCount
        val accounts = service.getSmartAccounts(listOf(EOA, EOA2))!!
        // Exactly one more request shows both EOAs went in a single call.
        assertEquals(before + 1, AAStandInServer.server.requestCount)
        // accounts[1] belongs to EOA2, because the results keep the input order.
        assertEquals(accounts[1].smartAccountAddress, service.getSmartAccountSync(EOA2)!!.smartAccountAddress)
        assertNotNull(service.getSmartAccountSync(EOA))
    }

    @Test
    fun allProvidersAccountsAreStoredUnderEachNameAndVersion() = runBlocking {
        val accounts = service.getAllProvidersSmartAccounts(listOf(EOA))
        val expected = setOf("BICONOMY" to "1.0.0", "BICONOMY" to "2.0.0", "SIMPLE" to "1.0.0",
            "SIMPLE" to "2.0.0", "CYBERCONNECT" to "1.0.0", "LIGHT" to "1.0.2", "XTERIO" to "1.0.0")
        assertEquals(expected, accounts.map { it.name to it.version }.toSet())
        for ((name, version) in expected) assertNotNull(stored(EOA, 1, name, version))
        assertTrue(lastRequest()!!.contains("\"chainId\":1,"))
    }

    @Test
    fun isDeployFollowsTheFirstSentOperation() = runBlocking {
        val eoa = "0x3333333333333333333333333333333333333333"
        // A fresh address has sent nothing, so it is not deployed, and asking has already stored a
        // row for it.
        assertFalse(service.isDeploy(eoa)!!)
        assertFalse(stored(eoa, 1)!!.isDeployed)
        sendOneOp(eoa)
        assertTrue(service.isDeploy(eoa)!!)
        assertTrue(stored(eoa, 1)!!.isDeployed)
    }

    @Test
    fun theDeploymentFlagIsKeptPerChain() = runBlocking {
        val eoa = "0x4444444444444444444444444444444444444444" // the server keeps what was sent
        service.getSmartAccount(eoa)
        sendOneOp(eoa)
        assertTrue(service.isDeploy(eoa)!!)
        // The operation went out on chain 1, so the row for chain 137 keeps isDeployed false.
        assertFalse(stored(eoa, 137)!!.isDeployed)
        // Calling init again switches the current chain to 137 for the lines below.
        ParticleNetwork.init(ChainInfo.getAllChains().first { it.id == 137L }, "project-uuid", "project-client-id")
        assertFalse(service.isDeploy(eoa)!!)
        assertTrue(stored(eoa, 1)!!.isDeployed)
    }
}
