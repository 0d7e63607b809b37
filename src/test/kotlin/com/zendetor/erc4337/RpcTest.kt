/*
 * Exercises the service's JSON-RPC calls against the local server: smart-account lookups for the
 * current or given providers, fee quotes, and user-operation creation and sending. It also tests
 * the transaction decoding those calls rely on. There is no @Before, so each test calls
 * TestHost.start itself, with chain 56 in one case; the decoding test needs no server.
 */
package com.zendetor.erc4337

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.iaa.FeeModeToken
import com.zendetor.base.model.EIP1559TransactionData
import com.zendetor.base.model.EVMTransactionUtil
import com.zendetor.base.model.LegacyTransactionData
import com.zendetor.erc4337.TestHost.EOA
import com.zendetor.erc4337.TestHost.EOA2
import com.zendetor.erc4337.TestHost.lastRequest
import com.zendetor.erc4337.TestHost.tx
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.CyberConnectAAProvider
import com.zendetor.erc4337.aa.LightAAProvider
import com.zendetor.erc4337.aa.XTERIOAAProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RpcTest {

    private val service get() = ParticleNetwork.getAAService() as BaseAAService
    /**
     * No type field and no maxFeePerGas, so decodeTransaction reads it as legacy.
     */
    private val legacy = tx("""{"to":"0xaa","value":"0x1","data":"0x","gasPrice":"0x9"}""")
    /**
     * type 0x2 makes it EIP-1559.
     */
    private val eip1559 = tx("""{"to":"0xbb","value":"0x2","data":"0x12","type":"0x2","maxFeePerGas":"0x9"}""")

    @Test
    fun smartAccountsOfTheCurrentProvider() = runBlocking {
        TestHost.start()
        val accounts = service.rpcGetSmartAccount(listOf(EOA, EOA2)).result
        assertEquals(listOf(EOA, EOA2), accounts.map { it.eoaAddress })
        // All results come from the current provider, BICONOMY 2.0.0.
        assertEquals(setOf("BICONOMY" to "2.0.0"), accounts.map { it.name to it.version }.toSet())
        // Each EOA gets its own smart account.
        assertNotEquals(accounts[0].smartAccountAddress, accounts[1].smartAccountAddress)
    }

    @Test
    fun givenProvidersThatSupportTheChainProviderByProvider() = runBlocking {
        TestHost.start(chainId = 56) // Light does not list BNB Chain
        val accounts = service.rpcGetSmartAccount(listOf(EOA, EOA2), null,
            listOf(LightAAProvider, CyberConnectAAProvider, XTERIOAAProvider)).result
        assertEquals(listOf("CYBERCONNECT" to EOA, "CYBERCONNECT" to EOA2, "XTERIO" to EOA, "XTERIO" to EOA2),
            accounts.map { it.name to it.eoaAddress })
        // chainId was null, so the current chain, 56, is used.
        assertTrue(accounts.all { it.chainId == 56L })
    }

    @Test
    fun feeQuotesCarryTheChainsApiKey() = runBlocking {
        TestHost.start()
        val quotes = service.rpcGetFeeQuotes(EOA, listOf(legacy, eip1559)).result
        val sender = service.rpcGetSmartAccount(listOf(EOA)).result[0].smartAccountAddress
        for (quote in listOf(quotes.verifyingPaymasterGasless!!, quotes.verifyingPaymasterNative!!)) {
            // Both quotes have the EOA's smart account as sender.
            assertEquals(sender, quote.userOp.sender)
            assertTrue(quote.userOpHash.startsWith("0x"))
        }
        // Only the gasless quote is checked for paymaster data.
        assertNotEquals("0x", quotes.verifyingPaymasterGasless!!.userOp.paymasterAndData)
        lastRequest()
        service.rpcGetFeeQuotes(EOA, listOf(legacy))
        // Chain 1's API key travels in the request body as biconomyApiKey.
        assertTrue(lastRequest()!!.contains("\"biconomyApiKey\":\"key-1\""))
    }

    @Test
    fun createUserOpSendsTransactionsAsToValueData() = runBlocking {
        TestHost.start()
        lastRequest()
        val created = service.rpcCreateUserOp(EOA, listOf(legacy, eip1559), null)!!.result
        val request = lastRequest()!!
        // Only to, value and data reach the server; decoding dropped gasPrice, type and
        // maxFeePerGas.
        assertTrue(request.contains("""[{"to":"0xaa","value":"0x1","data":"0x"},{"to":"0xbb","value":"0x2","data":"0x12"}]"""))
        assertTrue(created.userOp.callData.contains("aa") && created.userOp.callData.endsWith("12"))
    }

    @Test
    fun createUserOpWithATokenFeeQuote() = runBlocking {
        TestHost.start()
        lastRequest()
        val quote = mapOf("token" to "0xcc", "fee" to "0x10")
        // No transactions, only a token fee; the quote map is sent as a JSON object.
        val created = service.rpcCreateUserOp(EOA, null, FeeModeToken(quote, "0xdd"))!!.result
        // The quote and then the paymaster address close the params list.
        assertTrue(lastRequest()!!.contains(""",{"token":"0xcc","fee":"0x10"},"0xdd"]"""))
        assertEquals("0xdd", created.userOp.paymasterAndData)
    }

    @Test
    fun sendUserOpAnswersAHashForASignedOpAndAnErrorElse() = runBlocking {
        TestHost.start()
        val created = service.rpcCreateUserOp(EOA, listOf(legacy), null)!!.result
        // An operation sent before its signature is set gets the JSON-RPC invalid-params code
        // -32602 and a null result.
        val unsigned = service.rpcSendUserOp(EOA, created.userOp)!!
        assertNull(unsigned.result)
        assertEquals(-32602, unsigned.error!!.code)
        assertEquals("user operation is not signed", unsigned.error!!.message)
        created.userOp.signature = "0x01"
        val sent = service.rpcSendUserOp(EOA, created.userOp)!!
        // Once signed, the same operation is accepted, and the result is a 0x hash.
        assertTrue(sent.isSuccess && sent.result.startsWith("0x"))
    }

    @Test
    fun aTransactionThatIsNotHexOfAJsonObjectThrowsBeforeAnyRequest() = runBlocking {
        TestHost.start()
        lastRequest()
        // Both must throw: "0xzz" is not hex, and "[1]" is a JSON array, which json2Map rejects.
        for (bad in listOf("0xzz", tx("[1]"))) {
            try {
                service.rpcGetFeeQuotes(EOA, listOf(bad))
                fail("sent $bad")
            } catch (expected: Exception) {
            }
        }
        // No request was recorded, so the check happens before anything is sent.
        assertNull(lastRequest())
    }

    @Test
    fun decodeTransactionTellsEip1559FromLegacy() {
        assertTrue(EVMTransactionUtil.decodeTransaction(legacy) is LegacyTransactionData)
        assertTrue(EVMTransactionUtil.decodeTransaction(eip1559) is EIP1559TransactionData)
        // maxFeePerGas alone, without type, is enough for EIP-1559.
        assertTrue(EVMTransactionUtil.decodeTransaction(tx("""{"to":"0x1","maxFeePerGas":"0x1"}""")) is EIP1559TransactionData)
        // to survives the decoding and reads back from the EIP-1559 sample.
        assertEquals("0xbb", (EVMTransactionUtil.decodeTransaction(eip1559) as EIP1559TransactionData).to)
    }
}
