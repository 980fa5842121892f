package app.provider

import app.applist.AppListQueue
import app.applist.AppListQueueImpl
import app.details.AppDetailsQueue
import app.details.AppDetailsQueueImpl
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** The client's application list and application details requests. */
class ProviderRequest(api: IgniteServiceApi?, adapter: RequestAdapter, settings: InstallSettings?) :
    AppListQueueImpl(api, adapter, settings),
    AppDetailsQueue by AppDetailsQueueImpl(api, adapter, settings)
