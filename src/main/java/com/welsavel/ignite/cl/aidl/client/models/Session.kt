package com.welsavel.ignite.cl.aidl.client.models

/**
 * The session the service grants after authentication.
 */
data class Session(val token: String, val expiresIn: Int?)
