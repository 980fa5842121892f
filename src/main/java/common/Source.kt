package common

/**
 * Something that values are read from.
 */
interface Source
