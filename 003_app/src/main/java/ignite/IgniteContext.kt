package ignite

/** The service API an install request handler sends through: [IgniteServiceApi] under its callers' name. */
typealias IgniteContext = IgniteServiceApi
