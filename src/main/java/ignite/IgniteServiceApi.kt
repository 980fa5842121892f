/*
 * Binder marshalling for the service interface, whose ten calls each have a fixed transaction
 * index in declaration order. Proxy writes each call's fields in a set order, and Stub reads them
 * back in the same order and calls the matching abstract method. Both sides must keep that order
 * and indexing in step, because fields are read by position. Only version, index 8, returns data.
 * The other calls are answered later through the IgniteCallback binder passed as their last field.
 */
package ignite

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The installer service's AIDL interface as the client calls it. Requests answer through an
 * [IgniteCallback]; the client uses them as: initialize = authenticate, startSession = install,
 * updateSession = cancel a task, queryStatus = task info, requestOffers = inventory ("inventory")
 * or application list ("applications"), loadOffer = application details, fetchContent = perform
 * an action, sendEvent = an event for the service, setPlacement = a display position.
 */
interface IgniteServiceApi : IInterface {
  fun initialize(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?)

  fun sendEvent(category: String?, action: String?, extras: Bundle?, callback: IgniteCallback?)

  fun startSession(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?)

  fun updateSession(sessionId: String?, arguments: Bundle?, options: Bundle?, callback: IgniteCallback?)

  fun fetchContent(contentId: String?, actionType: String, options: Bundle?, callback: IgniteCallback?)

  fun queryStatus(offerId: String?, options: Bundle?, callback: IgniteCallback?)

  fun requestOffers(placementId: String?, options: Bundle?, config: Bundle?, callback: IgniteCallback?)

  fun loadOffer(offerId: String?, options: Bundle?, callback: IgniteCallback?)

  fun version(): String?

  fun setPlacement(position: Int, offerId: String?)

  abstract class Stub : Binder(), IgniteServiceApi {
    init {
      attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      val call = code - FIRST_CALL_TRANSACTION
      // Indices 0 to 9 are the ten methods; for example, code FIRST_CALL_TRANSACTION + 5 gives
      // call 5, queryStatus. Other codes fall through to Binder's default handling.
      if (call !in 0..9) return super.onTransact(code, data, reply, flags)
      data.enforceInterface(DESCRIPTOR)
      // A local function, so the callback binder is read only where cb() appears. Kotlin evaluates
      // arguments left to right, so every field before the callback is read first, matching the
      // order Proxy writes.
      fun cb() = IgniteCallback.Stub.asInterface(data.readStrongBinder())
      when (call) {
        0 -> initialize(data.readBundle(), data.readBundle(), cb())
        1 -> sendEvent(data.readString(), data.readString(), data.readBundle(), cb())
        2 -> startSession(data.readBundle(), data.readBundle(), cb())
        3 -> updateSession(data.readString(), data.readBundle(), data.readBundle(), cb())
        // A null action string is read as empty to fit the non-null parameter.
        4 -> fetchContent(data.readString(), data.readString().orEmpty(), data.readBundle(), cb())
        5 -> queryStatus(data.readString(), data.readBundle(), cb())
        6 -> requestOffers(data.readString(), data.readBundle(), data.readBundle(), cb())
        7 -> loadOffer(data.readString(), data.readBundle(), cb())
        // Only version writes a reply: first the no-exception marker, which Proxy consumes with
        // readException, then the string. reply is null for one-way transactions, hence the safe
        // calls.
        8 -> {
          val version = version()
          reply?.writeNoException()
          reply?.writeString(version)
        }
        else -> setPlacement(data.readInt(), data.readString())
      }
      return true
    }

    /**
     * Marshals each call into a transaction on the remote binder.
     */
    class Proxy(private val remote: IBinder) : IgniteServiceApi {
      override fun asBinder(): IBinder = remote

      /**
       * Every call is sent with flags 0, so the caller blocks until the remote onTransact returns,
       * even when there is no reply to read. For index 8 the reply is read as the exception marker
       * and then the string. Both parcels are recycled in finally, so a throwing transact doesn't
       * leak them.
       */
      private fun call(index: Int, write: Parcel.() -> Unit): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
          data.writeInterfaceToken(DESCRIPTOR)
          data.write()
          remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0)
          if (index != 8) return null
          reply.readException()
          return reply.readString()
        } finally {
          reply.recycle()
          data.recycle()
        }
      }

      override fun initialize(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        call(0) { writeBundle(arguments); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      override fun sendEvent(category: String?, action: String?, extras: Bundle?, callback: IgniteCallback?) {
        call(1) { writeString(category); writeString(action); writeBundle(extras); writeStrongBinder(callback?.asBinder()) }
      }

      override fun startSession(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        call(2) { writeBundle(arguments); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      override fun updateSession(sessionId: String?, arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        call(3) { writeString(sessionId); writeBundle(arguments); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      override fun fetchContent(contentId: String?, actionType: String, options: Bundle?, callback: IgniteCallback?) {
        call(4) { writeString(contentId); writeString(actionType); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      override fun queryStatus(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        call(5) { writeString(offerId); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      override fun requestOffers(placementId: String?, options: Bundle?, config: Bundle?, callback: IgniteCallback?) {
        call(6) { writeString(placementId); writeBundle(options); writeBundle(config); writeStrongBinder(callback?.asBinder()) }
      }

      override fun loadOffer(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        call(7) { writeString(offerId); writeBundle(options); writeStrongBinder(callback?.asBinder()) }
      }

      /**
       * An empty write block: version sends only the interface token.
       */
      override fun version(): String? = call(8) {}

      override fun setPlacement(position: Int, offerId: String?) {
        call(9) { writeInt(position); writeString(offerId) }
      }
    }

    companion object {
      /** The descriptor the client checks when it receives the service's binder. */
      const val DESCRIPTOR = "com.welsavel.ignite.cl.aidl.IIgniteServiceAPI"

      /**
       * Returns the object itself when the binder was created in this process, so calls skip
       * marshalling. Otherwise it returns a Proxy, and a null binder gives null.
       */
      fun asInterface(binder: IBinder?): IgniteServiceApi? {
        if (binder == null) return null
        return binder.queryLocalInterface(DESCRIPTOR) as? IgniteServiceApi ?: Proxy(binder)
      }
    }
  }
}
