/*
 * Builds a session configuration from the capabilities, service and user credentials given at
 * construction, as a function applied to a SessionConfig.Builder. Nine feature blocks are
 * configured in turn, and each gets a mode, a level and the service as its callback. The auth
 * block also receives the Android context, install settings, user id and auth token.
 */
package app.api

import android.content.Context
import app.session.InstallSettings
import capability.AuthCapability
import capability.Capability
import config.SessionConfig
import ignite.IgniteServiceApi

class SessionBuilder(
    private val scope: ApiFactory,
    private val entries: List<Capability>?,
    private val service: IgniteServiceApi,
    private val context: Context,
    private val settings: InstallSettings.Settings,
    private val userId: String,
    private val authToken: String,
) : (SessionConfig.Builder) -> Unit {
    override fun invoke(
        create: SessionConfig.Builder
    ) {
        create.logger {
            mode = 1
            // The level is taken from the first entry of the matching capability type. A null list
            // or no match gives 0, and with duplicates the earliest entry wins.
            level = entries?.firstOrNull {
                it is Capability.Logger
            }?.level ?: 0
            callback = service
        }
        create.auth {
            mode = 1
            level = entries?.firstOrNull {
                it is AuthCapability
            }?.level ?: 0
            callback = service
            // The qualifier is needed because the auth block's receiver has its own properties
            // with these names, so an unqualified name would assign the property to itself.
            context = this@SessionBuilder.context
            settings = this@SessionBuilder.settings
            userId = this@SessionBuilder.userId
            authToken = this@SessionBuilder.authToken
        }
        create.taskInfo {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.TaskInfo
            }?.level ?: 0
            callback = service
        }

        create.inventory {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.Inventory
            }?.level ?: 0
            callback = service
        }

        create.cancel {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.Cancel
            }?.level ?: 0
            callback = service
        }
        create.getApplications {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.GetApplications
            }?.level ?: 0
            callback = service
        }

        create.applicationDetails {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.ApplicationDetails
            }?.level ?: 0
            callback = service
        }
        create.install {
            // Install is the only block set to mode 2; every other block uses mode 1.
            mode = 2
            level = entries?.firstOrNull {
                it is Capability.Install
            }?.level ?: 0
            callback = service
        }

        create.performAction {
            mode = 1
            level = entries?.firstOrNull {
                it is Capability.PerformAction
            }?.level ?: 0
            callback = service
        }
    }
}
