package consent

import com.hyprmx.android.sdk.consent.ConsentStatus
import js.JsEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the user's consent to the core script (HYPRConsentController).
 */
interface ConsentController {
    /** Tells the freshly loaded core script the current consent. */
    fun initialize()

    fun setConsentStatus(consentStatus: ConsentStatus)
}

class ConsentControllerImpl(
    private val jsEngine: JsEngine,
    givenConsent: ConsentStatus,
    private val scope: CoroutineScope
) : ConsentController {
    private var consentStatus: ConsentStatus = givenConsent

    override fun initialize() {
        // The status is written into the script text, so every call sends the current value again.
        jsEngine.evaluate("HYPRConsentController.setConsentStatus(${consentStatus.consent})")
    }

    /**
     * The value is stored first, so a later initialize sends this status as well.
     */
    override fun setConsentStatus(consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
        initialize()
    }
}
