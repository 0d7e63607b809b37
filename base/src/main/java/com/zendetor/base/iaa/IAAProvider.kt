/*
 * Names an AA account kind; apiName and version form its registry key.
 */
package com.zendetor.base.iaa

interface IAAProvider {
    val apiName: String
    var version: String
    val supportedChainIds: List<Long>
}
