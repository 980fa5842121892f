package app.log

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.ApiCore

/** The client's inventory requests. */
class LogRequest(api: ApiCore, adapter: RequestAdapter, settings: InstallSettings) :
    app.inventory.InventoryQueueImpl(api, adapter, settings)
