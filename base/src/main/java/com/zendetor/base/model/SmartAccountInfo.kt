package com.zendetor.base.model

/**
 * A smart account as the server describes it. createdAt and updatedAt are kept by the table that
 * stores it, so here they are only constructor parameters.
 */
open class SmartAccountInfo(
    open val chainId: Long,
    createdAt: Long,
    open val entryPointAddress: String,
    open val eoaAddress: String,
    open val factoryAddress: String?,
    open val fallBackHandlerAddress: String?,
    open val implementationAddress: String?,
    open val index: Int,
    open val isDeployed: Boolean,
    open val owner: String,
    open val smartAccountAddress: String,
    updatedAt: Long,
    open val version: String,
    open val name: String,
)
