/*
 * A no-argument function that, when run, passes the stored error to the stored callback's onError.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error

class ErrorReporter(val callback: IResponseCallback<*, Error, *>, val error: Error) :
    () -> Unit {
    override fun invoke() {
        callback.onError(error)
    }
}
