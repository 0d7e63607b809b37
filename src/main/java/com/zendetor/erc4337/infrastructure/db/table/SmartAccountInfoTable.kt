/*
 * Room entity and Parcelable form of a smart account, stored in smart_account_info_new with one
 * row per EOA, smart account address, chain, name and version.
 */
package com.zendetor.erc4337.infrastructure.db.table

import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.Entity
import com.zendetor.base.model.SmartAccountInfo
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
@Entity(
    tableName = "smart_account_info_new",
    primaryKeys = ["eoaAddress", "smartAccountAddress", "chainId", "name", "version"]
)
/**
 * Most properties override SmartAccountInfo's, but createdAt and updatedAt are plain properties.
 * All fourteen values go to the parent constructor in the same order.
 */
data class SmartAccountInfoTable(
    override val chainId: Long,
    val createdAt: Long,
    override val entryPointAddress: String,
    override val eoaAddress: String,
    override val factoryAddress: String,
    override val fallBackHandlerAddress: String,
    override val implementationAddress: String,
    override val index: Int,
    override val isDeployed: Boolean,
    override val owner: String,
    override val smartAccountAddress: String,
    val updatedAt: Long,
    override val version: String,
    override val name: String,
) : SmartAccountInfo(
    chainId,
    createdAt,
    entryPointAddress,
    eoaAddress,
    factoryAddress,
    fallBackHandlerAddress,
    implementationAddress,
    index,
    isDeployed,
    owner,
    smartAccountAddress,
    updatedAt,
    version,
    name,
), Parcelable {
    /**
     * Declared empty. Companion extension functions on this class need it to exist.
     */
    companion object
}
