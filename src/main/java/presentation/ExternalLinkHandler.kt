package presentation

/**
 * The module's handler of links that leave the SDK; the module holds it and the files call none
 * of its members.
 */
interface ExternalLinkHandler
