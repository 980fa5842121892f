package app.updates

/**
 * What the initialization controller hands the core script's requests to (the SDK's controller).
 */
interface InitializationHandler {
    /** Starts open measurement with the measurement script at [omSdkUrl]. */
    fun initOpenMeasurement(omSdkUrl: String, omPartnerName: String, omApiVersion: String)
}
