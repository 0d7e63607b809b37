/*
 * signMessage answers through the callback rather than a return value, so the wallet may answer
 * later or on another thread.
 */
package com.zendetor.base.iaa

import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.WebServiceCallback

/**
 * The host app's wallet: it owns the EOA and signs user-operation hashes for it.
 */
interface MessageSigner {
    fun eoaAddress(): String

    fun signMessage(message: String, callback: WebServiceCallback<SignOutput>, chainId: Long? = null)
}
