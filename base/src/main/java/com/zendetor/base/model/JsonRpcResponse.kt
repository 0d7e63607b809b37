/*
 * isSuccess looks only at error and never at result.
 */
package com.zendetor.base.model

import com.zendetor.base.data.ErrorInfo

data class JsonRpcResponse<T>(val result: T, val error: ErrorInfo?) {
    val isSuccess: Boolean
        get() = error == null
}
