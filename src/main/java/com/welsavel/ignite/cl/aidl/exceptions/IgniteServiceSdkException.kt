package com.welsavel.ignite.cl.aidl.exceptions

/**
 * Thrown to the caller when the installer service answers with an error payload. It is an
 * IllegalStateException, so runSafely passes it on rather than swallowing it.
 */
class IgniteServiceSdkException(message: String) : IllegalStateException(message)
