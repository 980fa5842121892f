package app.read

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.ApiCore

/** The client's task-info requests. */
class ReadRequest(api: ApiCore, adapter: RequestAdapter, settings: InstallSettings) :
    app.taskinfo.TaskInfoQueueImpl(api, adapter, settings)
