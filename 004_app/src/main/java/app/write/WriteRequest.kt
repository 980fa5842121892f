package app.write

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.ApiCore

/** The client's perform-action requests. */
class WriteRequest(api: ApiCore, adapter: RequestAdapter, settings: InstallSettings) :
    app.action.ActionQueueImpl(api, adapter, settings)
