/*
 * Runs the send-and-report half of quickSend3 as a suspend function for a caller that already
 * holds the signed output. The caller's coroutine context decides which thread runs rpcSendUserOp,
 * and only the callbacks are moved to Main.
 */
package com.zendetor.erc4337.aa

import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.MessageSigner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Attaches the signature to the UserOp, sends it and reports the result on the main thread.
 */
suspend fun quickSend4Success(
    userOp: UserOp,
    output: SignOutput,
    messageSigner: MessageSigner,
    chainId: Long?,
    sendCallback: WebServiceCallback<SignOutput>
) {
    try {


        // If the signature is null, this throws and the catch reports a generic failure.
        userOp.signature = output.signature!!

        val resp =
            AAServiceProvider.rpcSendUserOp(messageSigner.eoaAddress(), userOp, chainId)


        if (resp.isSuccess) {
            withContext(Dispatchers.Main) {
                sendCallback.success(SignOutput(resp.result))
            }
        } else {
            withContext(Dispatchers.Main) {
                // An error with no message or code is reported as an empty message with code 0.
                sendCallback.failure(ErrorInfo(resp.error?.message ?: "", resp.error?.code ?: 0))
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception, including one from the RPC call, loses its detail here and reaches the
        // caller as the same generic error.
        withContext(Dispatchers.Main) {
            sendCallback.failure(ErrorInfo("Unknew error", 0))
        }
    }

}
