/*
 * Holds Room migrations. The 1-to-2 step creates smart_account_info_new, copies every old row into
 * it with a fixed name, then drops smart_account_info.
 */
package com.zendetor.erc4337.infrastructure.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DBMIGRATIONScripts {

    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {

            val table = "smart_account_info"
            val newTable = "${table}_new"

            db.execSQL("CREATE TABLE IF NOT EXISTS `$newTable` (`chainId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `entryPointAddress` TEXT NOT NULL, `eoaAddress` TEXT NOT NULL, `factoryAddress` TEXT NOT NULL, `fallBackHandlerAddress` TEXT NOT NULL, `implementationAddress` TEXT NOT NULL, `index` INTEGER NOT NULL, `isDeployed` INTEGER NOT NULL, `owner` TEXT NOT NULL, `smartAccountAddress` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `version` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`eoaAddress`, `smartAccountAddress`, `chainId`, `name`, `version`))")
            // INSERT names no columns, so the SELECT order must match the CREATE order. Each
            // copied row gets name BICONOMY, so an old chain 1 row becomes key (eoa, smart, 1,
            // BICONOMY, version).
            db.execSQL("INSERT INTO `$newTable` SELECT `chainId`, `createdAt`, `entryPointAddress`, `eoaAddress`, `factoryAddress`, `fallBackHandlerAddress`, `implementationAddress`, `index`, `isDeployed`, `owner`, `smartAccountAddress`, `updatedAt`, `version`, 'BICONOMY' AS `name` FROM `$table`")
            db.execSQL("DROP TABLE `$table`")
        }
    }

    
}
