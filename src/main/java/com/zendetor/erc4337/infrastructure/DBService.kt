package com.zendetor.erc4337.infrastructure

import com.zendetor.erc4337.infrastructure.db.DBMananger

/**
 * First access builds the Room database through DBMananger's initializer.
 */
object DBService {
    fun getSmartAccountInfoDao() = DBMananger.database.smartAccountInfoDao()
}
