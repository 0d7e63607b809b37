/*
 * Builds the one Room database when DBManager is first touched, registering the 1-to-2 migration
 * and allowing queries on the main thread.
 */
package com.zendetor.erc4337.infrastructure.db

import androidx.room.Room
import com.blankj.utilcode.util.Utils

object DBManager {
    var database: PNDatabase

    init {
        database = Room.databaseBuilder(Utils.getApp(), PNDatabase::class.java, PNDatabase.DATABASE_NAME)
            .addMigrations(
                DBMIGRATIONScripts.MIGRATION_1_2,
            )
            .allowMainThreadQueries()
            .build()
    }
}
