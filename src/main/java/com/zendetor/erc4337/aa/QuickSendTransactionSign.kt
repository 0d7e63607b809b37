/*
 * Signs the user operation hash through the MessageSigner for the given chain. A signing failure
 * goes straight to the caller's callback. On success, the signed output is handed to
 * quickSend4Success together with the operation and callback.
 */
package com.zendetor.erc4337.aa

import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.MessageSigner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun quickSendTransactionSign(
    messageSigner: MessageSigner,
    userOpHash: String,
    chainId: Long?,
    userOp: UserOp,
    sendCallback: WebServiceCallback<SignOutput>,
) {
    messageSigner.signMessage(userOpHash, object :
        WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            // Each success builds a new CoroutineScope, so this send runs outside the caller's
            // scope and is not cancelled with it.
            CoroutineScope(Dispatchers.IO).launch {
                quickSend4Success(userOp, output, messageSigner, chainId, sendCallback)
            }
        }

        override fun failure(errMsg: ErrorInfo) {
            sendCallback.failure(errMsg)
        }

    }, chainId)
}
