package app.write

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** The client's perform-action requests. */
class WriteRequest(api: IgniteServiceApi, adapter: RequestAdapter, settings: InstallSettings) :
    app.action.ActionQueueImpl(api, adapter, settings)
