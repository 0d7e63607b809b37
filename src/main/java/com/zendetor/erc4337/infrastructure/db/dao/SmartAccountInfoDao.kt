/*
 * Room DAO for smart account rows. Inserts overwrite any row with the same five-column key.
 * Lookups match the EOA address case-insensitively through upper(), so 0xAbC finds a stored 0xabc,
 * while chain, name and version must match exactly where given.
 */
package com.zendetor.erc4337.infrastructure.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zendetor.erc4337.infrastructure.db.table.SmartAccountInfoTable

@Dao
interface SmartAccountInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSmartAccountInfo(wallet: SmartAccountInfoTable)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSmartAccountInfos(wallet: List<SmartAccountInfoTable>)

    /**
     * Filters on the EOA only, so rows for several chains, names or versions can match. Room
     * returns the first of them, in no set order, or null when none match.
     */
    @Query("SELECT smartAccountAddress FROM smart_account_info_new WHERE upper(eoaAddress) = upper(:eoaAddress) ")
    fun getSmartAddress(eoaAddress: String): String?

    @Query("SELECT smartAccountAddress FROM smart_account_info_new WHERE upper(eoaAddress) = upper(:eoaAddress) and chainId=:chainId and name=:apiName and version=:version")
    fun getSmartAddressNew(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String,
    ): String?

    @Query("SELECT * FROM smart_account_info_new WHERE upper(eoaAddress) = upper(:eoaAddress) and chainId=:chainId and name=:apiName and version=:version")
    fun getSmartAccount(
        eoaAddress: String,
        apiName: String,
        chainId: Long,
        version: String,
    ): SmartAccountInfoTable?
}
