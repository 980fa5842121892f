package app.commands

import android.os.Bundle
import api.ApiRequestBase
import app.api.fromJson
import app.api.runOnMainThread
import app.request.RequestAdapter
import app.session.InstallSettings
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import commands.ConnectCommand
import commands.ReAuthCommand
import ignite.IgniteServiceApi
import ignite.IgniteCallback

/**
 * Base of the request queues. Each request runs as a chain: the service is alive, the request,
 * and on a session error a re-authentication and the request once more. Without a connected
 * service the caller hears error 25 at once.
 */
abstract class RequestQueue(
    val api: IgniteServiceApi?,
    val adapter: RequestAdapter?,
    val settings: InstallSettings?,
) {
    /**
     * step builds the request command for the given service; the first call gets true for
     * handleSessionError and the retry after re-authentication gets false.
     */
    protected fun send(
        callback: IResponseCallback<*, Error, *>?,
        metadata: Bundle,
        step: (IgniteServiceApi?, Boolean) -> ApiCommand<*>,
    ) {
        // A null api, a null settings and a settings that is not connected all take this path.
        if (api == null || settings?.isConnected() != true) {
            val error = Error(25, "Ignite Service is not connected", null, metadata.getString("partnerMetadata"))
            adapter?.warn(error.message.orEmpty())
            // The error is still delivered on the main thread even though this path returns
            // straight away.
            runOnMainThread { callback?.onError(error) }
            return
        }
        // Re-authentication errors arrive as JSON: the Data wrapper's jsonData is parsed into an
        // Error, which is tagged with its taskId.
        val reAuthError = object : ApiRequestBase.ReAuthErrorAdapter {
            override fun onErrorResponse(value: String) {
                val data = Data.fromJson(value)
                val error = fromJson(data.jsonData, Error::class).apply { taskId = data.taskId }
                runOnMainThread { callback?.onError(error) }
            }
        }
        val chain = ConnectCommand(api, adapter)
            .runNext(step(api, true))
            .runNext(ReAuthCommand(settings, ReAuthCommand.ReAuthParams(reAuthError)))
            .runNext(step(api, false))
        // The whole chain is a single command in a new batch.
        CommandBatch().enqueue(chain).runNext()
    }

    /**
     * One request to the service: [send] it with the metadata (session token added) and the
     * handler [handler] builds for this step.
     */
    protected inner class ServiceRequest(
        api: IgniteServiceApi?,
        private val metadata: Bundle,
        private val handleSessionError: Boolean,
        private val handler: (CommandCompleteListener, Boolean) -> IgniteCallback,
        private val send: (IgniteServiceApi, Bundle, IgniteCallback) -> Unit,
    ) : ApiCommand<ApiCommand.Params>(Params(), api, adapter, settings) {
        override fun execute(listener: CommandCompleteListener) {
            // Without a service the listener hears FAILURE at once, and CommandBatch leaves its
            // queue unchanged on that status.
            val service = this.service ?: return listener.onComplete(Status.FAILURE)
            send(service, buildRequest(metadata), handler(listener, handleSessionError))
        }
    }
}
