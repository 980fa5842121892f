package core

/**
 * A part of the program that others can be handed.
 */
interface Component
