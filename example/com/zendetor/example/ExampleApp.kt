/*
 * Walks through a host app's use of the AA library from start to end. It starts a local server,
 * initialises chain 1 with an API key, and looks up smart accounts for two EOAs. It then sends a
 * gasless transaction signed by an in-memory wallet and asks whether the first account is
 * deployed. The blocking calls use runBlocking, while the send runs on an IO coroutine and reports
 * through a callback, so the main looper must be pumped to deliver it.
 */
package com.zendetor.example

import android.os.Looper
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.FeeModeGasless
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.erc4337.ParticleNetworkAA.initAAMode
import com.zendetor.erc4337.aa.BaseAAService
import com.zendetor.stubs.AAStandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.particle.chains.ChainInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A host app's part, run under Robolectric (its host here): `mvn -B test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /** The app's wallet: it signs a user-operation hash with an HMAC under its own key. */
    private val wallet = object : MessageSigner {
        override fun eoaAddress() = "0x7e5f4552091a69125d5dfcb7b8c2659029395bdf"

        // Signs synchronously and calls success on the caller's thread; failure is never called.
        override fun signMessage(message: String, callback: WebServiceCallback<SignOutput>, chainId: Long?) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec("example wallet key".toByteArray(), "HmacSHA256"))
            callback.success(SignOutput("0x" + mac.doFinal(message.toByteArray()).toHex()))
        }
    }

    /**
     * %02x pads each byte to two digits and formats a negative byte as unsigned, so -1 becomes
     * "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    @Test
    fun run() {
        // Starts the server that the later calls reach.
        AAStandInServer.start()
        ParticleNetwork.init(ChainInfo(1, "Ethereum"), "example-project-uuid", "example-project-client-id")
        ParticleNetwork.initAAMode(mapOf(1L to "example-api-key"))
        val service = ParticleNetwork.getAAService() as BaseAAService

        val eoas = listOf(wallet.eoaAddress(), "0x2b5ad5c4795c026514f8317c7a215e218dccd6cf")
        // orEmpty turns a null answer into no output rather than a crash.
        for (account in runBlocking { service.getSmartAccounts(eoas) }.orEmpty()) {
            println("smart account of ${account.eoaAddress}: ${account.smartAccountAddress}")
        }

        val transaction = """{"to":"${eoas[1]}","value":"0x1","data":"0x"}"""
        var outcome: String? = null
        CoroutineScope(Dispatchers.IO).launch {
            // "0x" plus the hex of the JSON is the form decodeTransaction reads, and
            // FeeModeGasless(null) has the quotes fetched first.
            service.quickSendTransaction("0x" + transaction.toByteArray().toHex(), FeeModeGasless(null), wallet,
                object : WebServiceCallback<SignOutput> {
                    override fun success(output: SignOutput) {
                        outcome = "gasless transaction sent: ${output.signature}"
                    }

                    override fun failure(errMsg: ErrorInfo) {
                        outcome = "gasless transaction failed: ${errMsg.message} (${errMsg.code})"
                    }
                })
        }
        // The callback comes on the main thread: run its looper until it has come.
        for (i in 1..1000) {
            // Runs whatever is queued on Robolectric's main looper, which does not advance by
            // itself. Up to 1000 rounds of 10 ms give the answer about ten seconds to arrive.
            shadowOf(Looper.getMainLooper()).idle()
            if (outcome != null) break
            Thread.sleep(10)
        }
        println(outcome ?: "no answer to the gasless transaction")
        println("isDeploy of ${eoas[0]}: ${runBlocking { service.isDeploy(eoas[0]) }}")
    }
}
