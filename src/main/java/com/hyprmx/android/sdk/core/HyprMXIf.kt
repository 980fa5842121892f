/*
 * The public SDK interface. Initialization comes in three overloads; each adds a parameter to the
 * one before, first the consent status, then test mode. After that, callers can read the state and
 * placements, look up a placement by name, and set consent, mediation or Unity version info. The
 * listener hears whether initialization completed or failed.
 */
package com.hyprmx.android.sdk.core

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.placement.Placement

/**
 * The SDK's public calls: initialize, then get placements by name.
 */
interface HyprMXIf {
    val initializationState: HyprMXState
    val placements: Set<Placement>

    fun initialize(applicationContext: Context, distributorId: String?, userId: String?, listener: HyprMXInitializationListener?)

    fun initialize(
        applicationContext: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        listener: HyprMXInitializationListener?
    )

    fun initialize(
        applicationContext: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        testMode: Boolean,
        listener: HyprMXInitializationListener?
    )

    fun getPlacement(placementName: String): Placement

    fun setConsentStatus(consentStatus: ConsentStatus)

    fun setMediationProvider(provider: String?, providerVersion: String?, sdkVersion: String?)

    fun setUnityVersion(unityVersion: String?)

    fun sessionToken(): String?

    /**
     * Told once initialization has completed or failed.
     */
    interface HyprMXInitializationListener {
        fun initializationComplete()
        fun initializationFailed()
    }
}
