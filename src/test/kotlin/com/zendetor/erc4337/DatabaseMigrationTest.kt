/*
 * Checks that a database written at schema version 1, which has no name column, is read correctly
 * under the current schema. The test writes the old file directly before anything else opens it,
 * then reads through DBService so the migration runs on first access.
 */
package com.zendetor.erc4337

import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.Utils
import com.zendetor.erc4337.infrastructure.DBService
import com.zendetor.erc4337.infrastructure.db.PNDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM of its own (surefire reuseForks=false), so DBManager opens the file it writes. */
@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationTest {

    @Test
    fun aVersionOneDatabaseIsMigratedUnderBiconomy() {
        val file = Utils.getApp().getDatabasePath(PNDatabase.DATABASE_NAME)
        // A fresh app sandbox may lack the databases directory, and openOrCreateDatabase does not
        // create parent directories.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE smart_account_info (chainId INTEGER NOT NULL, createdAt INTEGER NOT NULL, entryPointAddress TEXT NOT NULL, eoaAddress TEXT NOT NULL, factoryAddress TEXT NOT NULL, fallBackHandlerAddress TEXT NOT NULL, implementationAddress TEXT NOT NULL, `index` INTEGER NOT NULL, isDeployed INTEGER NOT NULL, owner TEXT NOT NULL, smartAccountAddress TEXT NOT NULL, updatedAt INTEGER NOT NULL, version TEXT NOT NULL, PRIMARY KEY(eoaAddress, smartAccountAddress, chainId, version))")
            db.execSQL("INSERT INTO smart_account_info VALUES (?, 0, '0xe', ?, '0xf', '0xb', '0xi', 0, 1, ?, '0xs', 0, '1.0.0')",
                arrayOf<Any>(137, TestHost.EOA, TestHost.EOA))
            // Sets SQLite's user_version, which tells the opener to migrate from 1.
            db.version = 1
        }
        // The old row has no name, so finding it under BICONOMY shows the migration assigned that
        // name.
        val row = DBService.getSmartAccountInfoDao().getSmartAccount(TestHost.EOA, "BICONOMY", 137, "1.0.0")!!
        assertEquals("0xs", row.smartAccountAddress)
        assertEquals(true, row.isDeployed)
    }
}
