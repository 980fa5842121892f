/*
 * Fully qualified annotation name that NotPlatformDependentFilter looks for to reject functions.
 */
package app.descriptor

import app.name.FqName

val platformDependentFqName = FqName("kotlin.internal.PlatformDependent")
