/*
 * Pairs a command's completion listener with the caller's callback and the session-error flag, for
 * ResponseHandlerFactory to build a handler from.
 */
package response

import app.commands.CommandCompleteListener
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * What a response handler reports to: the command's listener and the caller's callback.
 */
sealed class ResponseDelegates(val listener: CommandCompleteListener, val handleSessionError: Boolean) {
    /**
     * Adding another subclass needs a new branch in ResponseHandlerFactory.create, whose when
     * covers this sealed class exhaustively. userCallback may be null.
     */
    class AppsPackages(
        listener: CommandCompleteListener,
        val userCallback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        handleSessionError: Boolean,
    ) : ResponseDelegates(listener, handleSessionError)
}
