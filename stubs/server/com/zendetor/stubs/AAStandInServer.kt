/*
 * Stand-in for the AA JSON-RPC server that AAServiceProvider's URL names, which can't be had here:
 * a plain JSON-RPC server on loopback (okhttp3's MockWebServer with a Dispatcher of its own). It
 * answers the four methods of BiconomyReqBodyMethod from each request and from the user operations
 * it has recorded; a request without Basic authorization gets HTTP 401.
 */
package com.zendetor.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.zendetor.base.utils.NetworkUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.security.MessageDigest

object AAStandInServer {

    /** The ERC-4337 (v0.6) entry point. */
    private const val ENTRY_POINT = "0x5FF137D4b0FDCD49DcA30c7CF57E578a026d2789"

    val server = MockWebServer()

    /** User operations sent, by chain id and sender. */
    private val sentOps = mutableMapOf<String, Long>()

    /**
     * Starts the server on 127.0.0.1 once and points the library's client at it.
     */
    @Synchronized
    fun start(): String {
        if (System.getProperty(NetworkUtil.RPC_URL_PROPERTY) == null) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty(NetworkUtil.RPC_URL_PROPERTY, server.url("/").toString())
        }
        return System.getProperty(NetworkUtil.RPC_URL_PROPERTY)!!
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.startsWith("Basic ") != true) {
            return MockResponse().setResponseCode(401)
        }
        val body = JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject
        val chainId = body["chainId"].asLong
        val params = body["params"].asJsonArray
        val response = JsonObject()
        response.addProperty("jsonrpc", "2.0")
        response.add("id", body["id"])
        try {
            response.add("result", when (body["method"].asString) {
                "particle_aa_getSmartAccount" -> JsonArray().apply {
                    params.forEach { add(smartAccount(it.asJsonObject, chainId)) }
                }
                "particle_aa_getFeeQuotes" -> JsonObject().apply {
                    val config = params[0].asJsonObject
                    val paymaster = address("paymaster", config["name"].asString)
                    add("verifyingPaymasterGasless", userOp(config, params[1], chainId, paymaster))
                    add("verifyingPaymasterNative", userOp(config, params[1], chainId, null))
                }
                "particle_aa_createUserOp" -> userOp(params[0].asJsonObject, params[1], chainId,
                    params.takeIf { it.size() > 3 }?.get(3)?.asString)
                "particle_aa_sendUserOp" -> JsonPrimitive(send(params[0].asJsonObject, params[1].asJsonObject, chainId))
                else -> throw RpcError(-32601, "method not found")
            })
        } catch (e: RpcError) {
            response.add("error", JsonObject().apply {
                addProperty("code", e.code)
                addProperty("message", e.message)
            })
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(response.toString())
    }

    private class RpcError(val code: Int, message: String) : Exception(message)

    private fun smartAccount(config: JsonObject, chainId: Long) = JsonObject().apply {
        val name = config["name"].asString
        val version = config["version"].asString
        val owner = config["ownerAddress"].asString
        addProperty("chainId", chainId)
        addProperty("entryPointAddress", ENTRY_POINT)
        addProperty("eoaAddress", owner)
        addProperty("factoryAddress", address("factory", name, version))
        addProperty("fallBackHandlerAddress", address("fallback", name, version))
        addProperty("implementationAddress", address("implementation", name, version))
        addProperty("index", 0)
        addProperty("isDeployed", sentOps.containsKey("$chainId:${smartAddress(config)}"))
        addProperty("owner", owner)
        addProperty("smartAccountAddress", smartAddress(config))
        addProperty("version", version)
        addProperty("name", name)
    }

    /**
     * A user operation for the account's transactions, and its hash.
     */
    private fun userOp(config: JsonObject, transactions: JsonElement, chainId: Long, paymaster: String?): JsonObject {
        val account = smartAccount(config, chainId)
        val sender = account["smartAccountAddress"].asString
        val callData = StringBuilder("0x")
        if (transactions.isJsonArray) {
            transactions.asJsonArray.forEach {
                val tx = it.asJsonObject
                callData.append(tx["to"].asString.removePrefix("0x").padStart(64, '0'))
                callData.append(tx["value"]?.asString.orEmpty().removePrefix("0x").padStart(64, '0'))
                callData.append(tx["data"]?.asString.orEmpty().removePrefix("0x"))
            }
        }
        val op = JsonObject().apply {
            addProperty("sender", sender)
            // The nonce counts the sends recorded here for the sender, unlike ERC-4337, where the
            // entry point keeps each account's nonce.
            addProperty("nonce", "0x" + (sentOps["$chainId:$sender"] ?: 0).toString(16))
            addProperty("initCode", if (account["isDeployed"].asBoolean) "0x" else
                account["factoryAddress"].asString + config["ownerAddress"].asString.removePrefix("0x"))
            addProperty("callData", callData.toString())
            addProperty("callGasLimit", "0x" + (35000 + 10000 * callData.length / 64).toString(16))
            addProperty("verificationGasLimit", if (account["isDeployed"].asBoolean) "0x186a0" else "0x55730")
            addProperty("preVerificationGas", "0xc350")
            addProperty("maxFeePerGas", "0x77359400")
            addProperty("maxPriorityFeePerGas", "0x3b9aca00")
            addProperty("paymasterAndData", paymaster ?: "0x")
        }
        return JsonObject().apply {
            add("userOp", op)
            // The hash is SHA-256 of the operation's JSON and the chain id, unlike ERC-4337, whose
            // user operation hash is keccak-256 over the packed operation, the entry point and the
            // chain id.
            addProperty("userOpHash", hash(op.toString(), chainId.toString()))
        }
    }

    /**
     * Records a signed user operation of the account's own smart address and answers its
     * transaction hash.
     */
    private fun send(config: JsonObject, op: JsonObject, chainId: Long): String {
        val sender = smartAddress(config)
        // Only checks that a signature is present; an ERC-4337 bundler validates it through the
        // account on the entry point before accepting the operation.
        if (op["signature"]?.asString.isNullOrEmpty()) {
            throw RpcError(-32602, "user operation is not signed")
        }
        if (!sender.equals(op["sender"]?.asString, ignoreCase = true)) {
            throw RpcError(-32602, "sender is not the smart account of ${config["ownerAddress"].asString}")
        }
        sentOps["$chainId:$sender"] = (sentOps["$chainId:$sender"] ?: 0) + 1
        return hash(Gson().toJson(op), chainId.toString(), sentOps["$chainId:$sender"].toString())
    }

    /**
     * The smart address is the first 20 bytes of a SHA-256 over name, version and owner, not a
     * CREATE2 address derived from the factory.
     */
    private fun smartAddress(config: JsonObject) = address(
        "account", config["name"].asString, config["version"].asString,
        config["ownerAddress"].asString.lowercase()
    )

    private fun address(vararg parts: String) = hash(*parts).substring(0, 42)

    private fun hash(vararg parts: String): String =
        "0x" + MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }
}
