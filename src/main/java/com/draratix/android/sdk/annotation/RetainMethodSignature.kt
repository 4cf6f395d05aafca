package com.draratix.android.sdk.annotation

/**
 * Marks a function that JavaScript calls by name, so its name and parameter list must stay.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
internal annotation class RetainMethodSignature
