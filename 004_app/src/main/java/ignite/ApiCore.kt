package ignite

/** The service API the factory builds the client's parts on: [IgniteServiceApi] under its callers' name. */
typealias ApiCore = IgniteServiceApi
