package app.delete

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.ApiCore

/** The client's cancel requests. */
class DeleteRequest(api: ApiCore, adapter: RequestAdapter, settings: InstallSettings) :
    app.tasks.TaskQueueImpl(api, adapter, settings)
