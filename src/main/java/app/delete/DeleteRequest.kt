package app.delete

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** The client's cancel requests. */
class DeleteRequest(api: IgniteServiceApi, adapter: RequestAdapter, settings: InstallSettings) :
    app.tasks.TaskQueueImpl(api, adapter, settings)
