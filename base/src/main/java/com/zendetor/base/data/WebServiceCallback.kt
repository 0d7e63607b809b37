/*
 * Receives an asynchronous result: a value on success, an ErrorInfo on failure.
 */
package com.zendetor.base.data

interface WebServiceCallback<T> {
    fun success(output: T)

    fun failure(errMsg: ErrorInfo)
}
