package ignite

/** The service API a request base is configured with: [IgniteServiceApi] under its callers' name. */
typealias IgniteConfig = IgniteServiceApi
