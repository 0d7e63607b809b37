package com.zendetor.erc4337.infrastructure

import com.zendetor.erc4337.infrastructure.db.DBManager

/**
 * First access builds the Room database through DBManager's initializer.
 */
object DBService {
    fun getSmartAccountInfoDao() = DBManager.database.smartAccountInfoDao()
}
