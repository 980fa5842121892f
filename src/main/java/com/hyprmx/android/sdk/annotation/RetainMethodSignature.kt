package com.hyprmx.android.sdk.annotation

/**
 * Marks a method that the core script calls by name, so its name and parameters must be kept.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RetainMethodSignature
