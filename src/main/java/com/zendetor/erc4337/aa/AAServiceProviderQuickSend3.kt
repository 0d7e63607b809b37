/*
 * Signs the user operation hash through the MessageSigner, then attaches the signature, submits
 * the operation with AAServiceProvider.rpcSendUserOp on an IO coroutine and reports the outcome to
 * sendCallback on the main dispatcher. A signing failure skips the send entirely.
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
import kotlinx.coroutines.withContext

fun quickSend3(
    messageSigner: MessageSigner,
    userOpHash: String,
    userOp: UserOp,
    chainId: Long?,
    sendCallback: WebServiceCallback<SignOutput>
) {
    messageSigner.signMessage(userOpHash, object : WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {

            // This new scope is not tied to any lifecycle, so nothing cancels the send once
            // signing has succeeded.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A null signature throws here and is reported by the catch below as a generic
                    // failure with code 0.
                    userOp.signature = output.signature!!

                    val resp =
                        AAServiceProvider.rpcSendUserOp(messageSigner.eoaAddress(), userOp, chainId)

                    if (resp.isSuccess) {
                        withContext(Dispatchers.Main) {
                            sendCallback.success(SignOutput(resp.result))
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // Missing error fields fall back to an empty message and code 0.
                            sendCallback.failure(ErrorInfo(resp.error?.message ?: "", resp.error?.code ?: 0))
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        sendCallback.failure(ErrorInfo("Unknew error", 0))
                    }

                }

            }


        }

        override fun failure(errMsg: ErrorInfo) {
            // Forwarded on the signer's callback thread with no switch to Main, unlike the success
            // path.
            sendCallback.failure(errMsg)
        }
    })
}
