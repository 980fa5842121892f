package app.read

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** The client's task-info requests. */
class ReadRequest(api: IgniteServiceApi, adapter: RequestAdapter, settings: InstallSettings) :
    app.taskinfo.TaskInfoQueueImpl(api, adapter, settings)
