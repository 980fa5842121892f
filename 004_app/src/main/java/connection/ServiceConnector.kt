package connection

/** The service API the installer sends through: [ignite.IgniteServiceApi] under its callers' name. */
typealias ServiceConnector = ignite.IgniteServiceApi
