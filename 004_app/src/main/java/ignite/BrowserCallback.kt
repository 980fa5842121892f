package ignite

/** The service API a command sends its request through: [IgniteServiceApi] under its callers' name. */
typealias BrowserCallback = IgniteServiceApi
