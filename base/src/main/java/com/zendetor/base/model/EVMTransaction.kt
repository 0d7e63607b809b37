/*
 * Turns a hex-wrapped JSON transaction into one of two data classes that keep only to, value and
 * data. Other fields, such as gasPrice or maxFeePerGas, only pick the class and are then dropped.
 */
package com.zendetor.base.model

import com.google.gson.Gson
import com.zendetor.base.utils.HexUtils
import com.zendetor.base.utils.json2Map

sealed class EVMTransaction

data class LegacyTransactionData(val to: String?, val value: String?, val data: String?) :
    EVMTransaction()

data class EIP1559TransactionData(val to: String?, val value: String?, val data: String?) :
    EVMTransaction()

object EVMTransactionUtil {

    /**
     * A transaction is "0x" and the hex of a JSON object; type 0x2 or a maxFeePerGas makes it
     * EIP-1559, anything else legacy.
     */
    fun decodeTransaction(hex: String): EVMTransaction {
        val json = HexUtils.decodeWithPrefix(hex)
        val fields = json.json2Map()
        // For example, {"type":"0x2"} and {"maxFeePerGas":"0x9"} both give EIP-1559, and
        // {"gasPrice":"0x9"} gives legacy.
        val type = if (fields["type"] == "0x2" || fields.containsKey("maxFeePerGas")) {
            EIP1559TransactionData::class.java
        } else {
            LegacyTransactionData::class.java
        }
        return Gson().fromJson(json, type)
    }
}
