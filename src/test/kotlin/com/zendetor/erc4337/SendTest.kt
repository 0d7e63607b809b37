/*
 * Sends transactions through the AA service in gasless, native and token fee modes against
 * AAStandInServer, and checks both the sent operations and each error path. TestHost.send returns
 * whatever reached the callback, a SignOutput or an ErrorInfo, so each test asserts on one value.
 * Some tests pass a fetched quote back as the paymaster instead of null. The server's record of
 * sent operations outlives each test, so the deployment test uses an owner address that no other
 * test sends from.
 */
package com.zendetor.erc4337

import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.iaa.FeeModeGasless
import com.zendetor.base.iaa.FeeModeNative
import com.zendetor.base.iaa.FeeModeToken
import com.zendetor.erc4337.TestHost.EOA
import com.zendetor.erc4337.TestHost.EOA2
import com.zendetor.erc4337.TestHost.Signer
import com.zendetor.erc4337.TestHost.lastRequest
import com.zendetor.erc4337.TestHost.send
import com.zendetor.erc4337.TestHost.tx
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.erc4337.aa.quickSend3
import com.zendetor.stubs.AAStandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTest {

    /**
     * A getter, so each use reads the service that start installs; a stored value would be read
     * when JUnit constructs the class, before start runs.
     */
    private val service get() = ParticleNetwork.getAAService() as BaseAAService
    private val transfer = tx("""{"to":"0xaa","value":"0x1","data":"0x"}""")

    @Before
    fun start() = TestHost.start()

    /**
     * Anything but a SignOutput, such as an ErrorInfo or a string from TestHost.send, fails the
     * cast.
     */
    private fun assertSent(result: Any) = assertTrue("$result", (result as SignOutput).signature!!.startsWith("0x"))

    @Test
    fun gaslessWithFetchedAndWithGivenPaymaster() {
        // With a null paymaster the library fetches a quote itself; the second send passes the
        // gasless operation the server quoted, whose paymasterAndData holds the server's paymaster
        // address.
        assertSent(send { service.quickSendTransaction(listOf(transfer), FeeModeGasless(null), Signer(), it) })
        val quote = runBlocking { service.rpcGetFeeQuotes(EOA, listOf(transfer)) }.result
        assertSent(send { service.quickSendTransaction(listOf(transfer), FeeModeGasless(quote.verifyingPaymasterGasless), Signer(), it) })
    }

    @Test
    fun nativeWithFetchedAndWithGivenPaymasterInTheSingleStringForm() {
        assertSent(send { service.quickSendTransaction(transfer, FeeModeNative(null), Signer(), it) })
        val quote = runBlocking { service.rpcGetFeeQuotes(EOA, listOf(transfer)) }.result
        assertSent(send { service.quickSendTransaction(transfer, FeeModeNative(quote.verifyingPaymasterNative), Signer(), it) })
    }

    @Test
    fun tokenModeHasTheServerCreateTheOperation() {
        // The server copies a fourth createUserOp parameter into paymasterAndData, which is how
        // 0xdd can reach the operation sent.
        assertSent(send { service.quickSendTransaction(listOf(transfer), FeeModeToken(mapOf("token" to "0xcc"), "0xdd"), Signer(), it) })
        assertTrue(lastRequest()!!.contains("\"paymasterAndData\":\"0xdd\"")) // the op sent pays through the chosen token paymaster
    }

    @Test
    fun anEmptyListFailsBeforeAnyRequest() {
        // Drains earlier requests, so the null check below sees only what this send caused.
        lastRequest()
        assertEquals(ErrorInfo("transactions is empty", -1),
            send { service.quickSendTransaction(listOf(), FeeModeGasless(null), Signer(), it) })
        assertNull(lastRequest())
    }

    @Test
    fun quotesWithoutAPaymasterFail() {
        // Only fee quotes change: they come back as an empty result, so neither paymaster field
        // exists, and every other method goes to the saved dispatcher.
        val real = AAStandInServer.server.dispatcher
        AAStandInServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (!request.body.clone().readUtf8().contains("particle_aa_getFeeQuotes")) real.dispatch(request)
                else MockResponse().setBody("""{"jsonrpc":"2.0","id":"1","result":{}}""")
        }
        try {
            assertEquals(ErrorInfo("gasless paymaster is not available", -1),
                send { service.quickSendTransaction(listOf(transfer), FeeModeGasless(null), Signer(), it) })
            assertEquals(ErrorInfo("native paymaster is not available", -1),
                send { service.quickSendTransaction(listOf(transfer), FeeModeNative(null), Signer(), it) })
        } finally {
            // Restored in finally because the server object lives across tests; a failed assertion
            // would otherwise leave empty quotes behind for them.
            AAStandInServer.server.dispatcher = real
        }
    }

    @Test
    fun aSignersRefusalReachesTheCallbackUnchanged() {
        val refusal = ErrorInfo("user rejected", 4001)
        // assertSame proves that the signer's own ErrorInfo instance is passed on, not rebuilt, in
        // both modes.
        assertSame(refusal, send { service.quickSendTransaction(listOf(transfer), FeeModeGasless(null), Signer(refusal = refusal), it) })
        assertSame(refusal, send { service.quickSendTransaction(listOf(transfer), FeeModeToken(mapOf<String, String>(), "0xdd"), Signer(refusal = refusal), it) })
    }

    @Test
    fun aServerRefusalReachesTheCallbackWithItsMessageAndCode() {
        // This operation's sender is EOA2's smart account but the signer is EOA's, so the server's
        // send rejects it with -32602 and names EOA in the message.
        val othersQuote = runBlocking { service.rpcGetFeeQuotes(EOA2, listOf(transfer)) }.result
        assertEquals(ErrorInfo("sender is not the smart account of $EOA", -32602),
            send { service.quickSendTransaction(listOf(transfer), FeeModeGasless(othersQuote.verifyingPaymasterGasless), Signer(), it) })
    }

    @Test
    fun quickSend3SignsAndSendsAHeldOperation() {
        val created = runBlocking { service.rpcCreateUserOp(EOA, listOf(transfer), null) }!!.result
        assertSent(send { quickSend3(Signer(), created.userOpHash, created.userOp, null, it) })
    }

    @Test
    fun deployWalletContractSendsTheFirstOperation() {
        val eoa = "0x5555555555555555555555555555555555555555" // the server keeps what was sent
        val deployed = deploy(Signer(eoa))
        assertTrue("$deployed", deployed.isSuccess)
        // Holds because the server reports an account as deployed once it has recorded a send from
        // its smart address.
        assertTrue(runBlocking { service.isDeploy(eoa)!! })
        // deployWalletContract takes no callback, so the signer's refusal comes out as an
        // exception carrying the ErrorInfo's message.
        assertEquals("user rejected", deploy(Signer(eoa, ErrorInfo("user rejected", 4001))).exceptionOrNull()!!.message)
    }

    private fun deploy(signer: Signer): Result<Unit> {
        var result: Result<Unit>? = null
        // runCatching turns a throw into a failed Result, while idleUntil pumps the main looper in
        // the meantime.
        CoroutineScope(Dispatchers.IO).launch { result = runCatching { service.deployWalletContract(signer, FeeModeGasless(null)) } }
        return TestHost.idleUntil { result }
    }
}
