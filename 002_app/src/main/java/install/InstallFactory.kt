package install

/**
 * Builds the callbacks the service answers an authentication through.
 */
class InstallFactory {
    fun create(params: InstallParams, done: ((String?) -> Unit)?): InstallCommand =
        InstallCommand(params.callback, done)
}
