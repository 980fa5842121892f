package caller

/**
 * Marks the client-side objects that call into the installer service; runSafely runs their
 * service calls.
 */
interface CallerContext
