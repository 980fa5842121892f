package app.api

/**
 * Base of the client contracts for the installer service.
 */
interface BaseService
