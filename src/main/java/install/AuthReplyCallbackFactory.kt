package install

/**
 * Builds the callbacks the service answers an authentication through.
 */
class AuthReplyCallbackFactory {
    /**
     * With a null params.callback, replies reach only done.
     */
    fun create(params: AuthReplyParams, done: ((String?) -> Unit)?): AuthReplyCallback =
        AuthReplyCallback(params.callback, done)
}
