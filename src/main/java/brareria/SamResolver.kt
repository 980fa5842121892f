package brareria

/**
 * Resolves single-abstract-method interfaces.
 */
interface SamResolver
