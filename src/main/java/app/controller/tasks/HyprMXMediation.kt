package app.controller.tasks

/**
 * The mediation details the app sets (setMediationProvider, setUnityVersion); the request
 * parameters read them as the mediator's name and versions.
 */
class HyprMXMediation {
    var provider: String? = null
    var providerVersion: String? = null
    var sdkVersion: String? = null
    var unityVersion: String? = null

    /**
     * Each mediator getter returns one stored field: provider, providerVersion, sdkVersion.
     * unityVersion has no mediator alias.
     */
    val mediatorName: String?
        get() = provider
    val mediatorSDKVersion: String?
        get() = providerVersion
    val mediatorAdapterVersion: String?
        get() = sdkVersion
}
