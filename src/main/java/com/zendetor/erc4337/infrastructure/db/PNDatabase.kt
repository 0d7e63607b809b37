package com.zendetor.erc4337.infrastructure.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.zendetor.erc4337.infrastructure.db.dao.SmartAccountInfoDao
import com.zendetor.erc4337.infrastructure.db.table.SmartAccountInfoTable

@Database(
    entities = [
        /**
         * account info data table
         */
        SmartAccountInfoTable::class,
    ],
    version = PNDatabase.DATABASE_VERSION,
    exportSchema = false
)
abstract class PNDatabase : RoomDatabase() {
    abstract fun smartAccountInfoDao(): SmartAccountInfoDao

    /**
     * Raising DATABASE_VERSION needs a matching migration in DBManager; with no destructive
     * fallback, Room throws on open.
     */
    companion object {
        //database info
        const val DATABASE_VERSION = 2
        const val DATABASE_NAME = "pn_biconomy.db"
    }
}
