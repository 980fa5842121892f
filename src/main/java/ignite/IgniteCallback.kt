/*
 * Binder plumbing for a one-way callback that carries one JSON string per call. Stub is the
 * receiving side: it checks the interface token and dispatches by transaction code to one of five
 * abstract methods. Proxy is the sending side: it writes the token and the string under the
 * matching code. asInterface uses the object itself when the binder lives in this process and
 * otherwise wraps it in a Proxy.
 */
package ignite

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Callback the installer service answers a request through (AIDL-style, one-way calls). Each
 * method carries the service's JSON: onAck the result, onResult progress, onUpdate a started
 * task, onNotify a scheduled task, onFailure an error.
 */
interface IgniteCallback : IInterface {
  fun onAck(json: String?)

  fun onResult(json: String?)

  fun onUpdate(json: String?)

  fun onNotify(json: String?)

  fun onFailure(json: String?)

  abstract class Stub : Binder(), IgniteCallback {
    init {
      attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      // Codes FIRST_CALL_TRANSACTION through +4 map to the five methods in declaration order, from
      // 0 for onAck to 4 for onFailure. Any other code, such as an interface query, goes to
      // Binder's default handling.
      if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + 4) {
        return super.onTransact(code, data, reply, flags)
      }
      data.enforceInterface(DESCRIPTOR)
      val json = data.readString()
      when (code - FIRST_CALL_TRANSACTION) {
        0 -> onAck(json)
        1 -> onResult(json)
        2 -> onUpdate(json)
        3 -> onNotify(json)
        else -> onFailure(json)
      }
      return true
    }

    private class Proxy(private val remote: IBinder) : IgniteCallback {
      override fun asBinder(): IBinder = remote

      private fun send(index: Int, json: String?) {
        val data = Parcel.obtain()
        try {
          data.writeInterfaceToken(DESCRIPTOR)
          data.writeString(json)
          // FLAG_ONEWAY makes transact return without waiting for the receiver, so no reply parcel
          // is passed and nothing from the other side reaches the caller.
          remote.transact(FIRST_CALL_TRANSACTION + index, data, null, FLAG_ONEWAY)
        } finally {
          data.recycle()
        }
      }

      override fun onAck(json: String?) = send(0, json)

      override fun onResult(json: String?) = send(1, json)

      override fun onUpdate(json: String?) = send(2, json)

      override fun onNotify(json: String?) = send(3, json)

      override fun onFailure(json: String?) = send(4, json)
    }

    companion object {
      const val DESCRIPTOR = "com.welsavel.ignite.cl.aidl.IIgniteCallback"

      fun asInterface(binder: IBinder?): IgniteCallback? {
        if (binder == null) return null
        return binder.queryLocalInterface(DESCRIPTOR) as? IgniteCallback ?: Proxy(binder)
      }
    }
  }
}
