package com.hyprmx.android.sdk.consent

/**
 * The user's consent to personalised ads, as the app reports it.
 */
enum class ConsentStatus(val consent: Int) {
    /**
     * A status the app has not given is unknown (0), which is kept apart from declined (2).
     */
    CONSENT_STATUS_UNKNOWN(0),
    CONSENT_GIVEN(1),
    CONSENT_DECLINED(2)
}
