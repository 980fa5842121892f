package app.api

/** The connection the public client adapts: [IgniteAppService] under its callers' name. */
typealias IgniteApi = IgniteAppService
