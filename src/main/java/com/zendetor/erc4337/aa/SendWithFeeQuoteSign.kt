/*
 * Signs a user operation hash and stores the signature on the operation. It then submits the
 * operation through AAServiceProvider.rpcSendUserOp on an IO coroutine. The outcome goes to the
 * caller's callback on the main dispatcher. Two private helpers build the success report and the
 * exception report.
 */
package com.zendetor.erc4337.aa

import com.zendetor.base.data.ErrorInfo
import com.zendetor.base.data.SignOutput
import com.zendetor.base.data.UserOp
import com.zendetor.base.data.WebServiceCallback
import com.zendetor.base.iaa.MessageSigner
import com.zendetor.base.model.JsonRpcResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun sendWithFeeQuoteSign(
    messageSigner: MessageSigner,
    userOpHash: String,
    userOp: UserOp,
    chainId: Long?,
    sendCallback: WebServiceCallback<SignOutput>,
) {
    // chainId is left to the signer's default here
    messageSigner.signMessage(userOpHash, object : WebServiceCallback<SignOutput> {
        override fun success(output: SignOutput) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The !! throws when the signer gives no signature, and the catch below
                    // reports that as the generic failure; the caller's userOp is changed in
                    // place.
                    userOp.signature = output.signature!!
                    val eoaAddress = messageSigner.eoaAddress()
                    val resp = AAServiceProvider.rpcSendUserOp(eoaAddress, userOp, chainId)
                    if (resp.isSuccess) {
                        withContext(Dispatchers.Main) {
                            onFeeQuoteSuccess(sendCallback, resp)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // An RPC error without a message or code is reported as an empty
                            // message with code 0.
                            sendCallback.failure(
                                ErrorInfo(
                                    resp.error?.message ?: "",
                                    resp.error?.code ?: 0
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception from the signature, the address lookup or the RPC call ends in
                    // the same fixed message with code 0, and the cause shows only in the printed
                    // stack trace.
                    withContext(Dispatchers.Main) {
                        onFeeQuoteFailure(sendCallback)
                    }
                }
            }
        }

        override fun failure(errMsg: ErrorInfo) {
            sendCallback.failure(errMsg)
        }

    })
}

/**
 * The same success report that quickSend4Success makes.
 */
private fun onFeeQuoteSuccess(sendCallback: WebServiceCallback<SignOutput>, resp: JsonRpcResponse<String>) {
    sendCallback.success(SignOutput(resp.result))
}

/**
 * The same failure report that quickSend4Success makes for an exception.
 */
private fun onFeeQuoteFailure(sendCallback: WebServiceCallback<SignOutput>) {
    sendCallback.failure(ErrorInfo("Unknew error", 0))
}
