package app.session

import ignite.IgniteCallback

/** Parameters of a first authentication. */
class AuthParams

/** Parameters of a re-authentication: the callback the service answers through. */
class ReAuthParams(val callback: IgniteCallback?)
