/*
 * Runs one install request as a callable task: attribution extras are merged into the metadata
 * first. A list with at most one entry is built into an application request, validated against the
 * force and silent flags, installed, and then followed by a notifier change. Longer lists go to
 * the bulk install path.
 */
package install

class InstallTask(
    val installer: IgniteInstaller,
    val params: InstallerBase.Params,
    val force: Boolean,
    val silent: Boolean,
): () -> Unit
{
    override fun invoke() {
        installer?.logger?.d("install(${params.data}, ${params.callback})")
        val metadata = installer.addAttributionExtras(params?.context, params.metadata)

        // An empty list also takes this branch, with data null.
        if(params.data.size <= 1) {
            val data = params.data.firstOrNull()
            //single install
            val appRequest = installer.requestDataHelper.createApplication(data, metadata, params.context)
            if(installer.validateRequest(force, silent, appRequest, metadata, data.orEmpty(), params?.callback)) {
                val appRequestData = installer.requestDataHelper.toRequestData(appRequest!!)
                installer.installApplication(
                    appRequestData, params.callback, metadata, params.action,
                    IgniteInstaller.CommandCallback(params.callback, appRequestData, metadata)
                )
                installer.notifier.notifyChange()
            }
        }
        else {
            //bulk install
            installer.installAll(params.data, metadata, params, force, silent)
        }
    }
}
