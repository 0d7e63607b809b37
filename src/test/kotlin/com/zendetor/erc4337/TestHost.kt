/*
 * Turns the library's callback-based sends into plain return values for the tests. start must run
 * before each test: it wipes the saved preferences and the database and sets up AA mode again for
 * one chain. Work runs on Dispatchers.IO while the test thread pumps Robolectric's main looper in
 * idleUntil. lastRequest empties the server's request queue.
 */
package com.zendetor.erc4337

import android.os.Looper
import com.blankj.utilcode.util.SPUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.erc4337.ParticleNetworkAA.initAAMode
import com.zendetor.erc4337.infrastructure.db.DBManager
import com.zendetor.stubs.AAStandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.particle.chains.ChainInfo
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** What the tests share: the host app's start, its signer, and waiting for the main thread. */
object TestHost {
    const val EOA = "0x1111111111111111111111111111111111111111"
    const val EOA2 = "0x2222222222222222222222222222222222222222"

    /** Starts the stand-in server and the library on a chain with empty preferences and database. */
    fun start(chainId: Long = 1) {
        AAStandInServer.start()
        // first throws NoSuchElementException when chainId is not in ChainInfo's table, for
        // example 999.
        ParticleNetwork.init(ChainInfo.getAllChains().first { it.id == chainId }, "project-uuid", "project-client-id")
        ParticleNetwork.setAAService(null)
        SPUtils.getInstance("sp_auth_erc4337").clear()
        DBManager.database.clearAllTables()
        ParticleNetwork.initAAMode(mapOf(chainId to "key-$chainId"))
    }

    /** A transaction as the library takes it: "0x" and the hex of a JSON object. */
    fun tx(json: String) = "0x" + json.toByteArray().joinToString("") { "%02x".format(it) }

    /** The body of the last request the stand-in server received, null when none since the last call. */
    fun lastRequest(): String? {
        var last: String? = null
        // takeRequest with a zero timeout gives null once the queue is empty, so the loop consumes
        // every queued request and returns the body of the last one; with three queued it returns
        // the third.
        while (true) last = AAStandInServer.server.takeRequest(0, TimeUnit.SECONDS)?.body?.readUtf8() ?: return last
    }

    /** The app's wallet: signs by hashing, or refuses with the given error. */
    class Signer(private val eoa: String = EOA, private val refusal: ErrorInfo? = null) : MessageSigner {
        override fun eoaAddress() = eoa
        override fun signMessage(message: String, callback: WebServiceCallback<SignOutput>, chainId: Long?) {
            // The signature is 0x followed by eight hex digits of the hash code of eoa plus
            // message, so the same input always gives the same signature.
            if (refusal != null) callback.failure(refusal) else callback.success(SignOutput("0x%08x".format((eoa + message).hashCode())))
        }
    }

    /** Runs a send on IO and idles the main looper until its callback reports: a SignOutput or an ErrorInfo. */
    fun send(block: suspend (WebServiceCallback<SignOutput>) -> Unit): Any {
        val result = AtomicReference<Any>()
        val callback = object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                // A success off the main thread becomes a string, so assertSent fails: callbacks
                // must arrive on the main looper.
                result.set(if (Looper.myLooper() == Looper.getMainLooper()) output else "off the main thread")
            }
            override fun failure(errMsg: ErrorInfo) = result.set(errMsg)
        }
        val job = CoroutineScope(Dispatchers.IO).launch { block(callback) }
        // A coroutine that threw counts as cancelled, so a throw ends the wait with "send threw"
        // instead of a timeout.
        return idleUntil { result.get() ?: if (job.isCancelled) "send threw" else null }
    }

    fun <T> idleUntil(value: () -> T?): T {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, then an AssertionError.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
