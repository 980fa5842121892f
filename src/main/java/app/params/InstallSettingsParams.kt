package app.params

import android.content.Context
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** What the session settings are built from. */
data class InstallSettingsParams(
    val requestHandler: RequestAdapter,
    val api: IgniteServiceApi,
    val context: Context,
    val connectCallback: InstallSettings.ConnectCallback,
    val version: String?,
    val clientSecret: String,
)
