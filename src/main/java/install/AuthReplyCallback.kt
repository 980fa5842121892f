package install

import app.api.fromJson
import app.session.SessionConnector
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.IgniteCallback

/**
 * Hears the service's answer to an authentication: the session ({"data": {"token": ...}}) or an
 * error ({"data": {"code": ..., "message": ...}}); [done] then hears null or the error JSON.
 */
class AuthReplyCallback(
    private var callback: SessionConnector.AuthCallback?,
    private val done: ((String?) -> Unit)?,
) : IgniteCallback.Stub() {

    /**
     * Replies that arrive after this go to the new callback.
     */
    fun setCallback(callback: SessionConnector.AuthCallback) {
        this.callback = callback
    }

    override fun onAck(json: String?) {
        // A null reply returns at once, so neither callback nor done is called.
        val session = fromJson(Data.fromJson(json ?: return).jsonData, Session::class)
        callback?.onSessionUpdated(session)
        done?.invoke(null)
    }

    override fun onFailure(json: String?) {
        val error = fromJson(Data.fromJson(json ?: return).jsonData, Error::class)
        callback?.onAuthError(error)
        // done gets the raw failure JSON, not the parsed Error.
        done?.invoke(json)
    }

    /**
     * Result, update and notify messages are ignored.
     */
    override fun onResult(json: String?) {}

    override fun onUpdate(json: String?) {}

    override fun onNotify(json: String?) {}
}
