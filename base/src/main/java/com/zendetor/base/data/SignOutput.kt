/*
 * Wraps the signature a MessageSigner hands to its callback; it may be null.
 */
package com.zendetor.base.data

data class SignOutput(val signature: String?)
