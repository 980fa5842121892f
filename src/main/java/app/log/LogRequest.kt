package app.log

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** The client's inventory requests. */
class LogRequest(api: IgniteServiceApi, adapter: RequestAdapter, settings: InstallSettings) :
    app.inventory.InventoryQueueImpl(api, adapter, settings)
