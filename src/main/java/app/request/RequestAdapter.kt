package app.request

import ignite.IgniteServiceApi
import logging.Logger

/**
 * The request side shared by the client's parts: the service they call, and the logger their
 * requests are traced with.
 */
class RequestAdapter(val api: IgniteServiceApi) : Logger("[Ignite Svc Cxn API]")
