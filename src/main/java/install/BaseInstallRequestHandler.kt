/*
 * Adapts IgniteInstaller to RequestDispatcher and to subclass hooks. Each override of a base
 * template method forwards to an open method whose default calls the base version, so subclasses
 * change behaviour by overriding buildExtras or parseError. installAll repackages its Params into
 * InstallParams and hands them to the abstract installApplications, which each subclass supplies.
 */
package install

import android.content.Context
import android.os.Bundle
import app.session.InstallSettings
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import ignite.IgniteServiceApi
import logging.Logger
import params.InstallParams
import service.ApplicationResolver
import service.RequestDispatcher

/**
 * An [IgniteInstaller] under the names its request handlers use: extras, error building,
 * sending and starting the queue; a launch's entries go to [installApplications].
 */
abstract class BaseInstallRequestHandler(service: IgniteServiceApi, logger: Logger, installSettings: InstallSettings) :
    IgniteInstaller(service, logger, installSettings), RequestDispatcher {

    /**
     * Initialized after the superclass constructor has run, so it sees the requestDataHelper set
     * by the base class.
     */
    val resolver = ApplicationResolver(requestDataHelper)

    /** Starts the queued requests. */
    fun startQueuedRequests() = notifier.notifyChange()

    /**
     * A subclass override should call super.buildExtras rather than addAttributionExtras, because
     * addAttributionExtras routes straight back here and would recurse.
     */
    open fun buildExtras(context: Context?, metadata: Bundle): Bundle = super.addAttributionExtras(context, metadata)

    override fun addAttributionExtras(context: Context?, metadata: Bundle): Bundle = buildExtras(context, metadata)

    /**
     * The same rule as buildExtras applies: an override should call super.parseError, since
     * createError forwards here.
     */
    open fun parseError(
        errorCode: Int,
        message: String,
        metadata: Bundle,
        application: Application?,
        data: InstallationError.ErrorData?
    ): InstallationError = super.createError(errorCode, message, metadata, application, data)

    override fun createError(
        errorCode: Int,
        message: String,
        metadata: Bundle,
        application: Application?,
        data: InstallationError.ErrorData?
    ): InstallationError = parseError(errorCode, message, metadata, application, data)

    /**
     * The dispatcher's applications request goes to the base installApplication with every
     * argument passed through unchanged.
     */
    override fun sendApplicationsRequest(
        applicationsRequestData: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        responseCallback: RequestDispatcher.ApplicationRequestCallback,
    ) = installApplication(applicationsRequestData, callback, metadata, action, responseCallback)

    abstract fun installApplications(
        data: List<String>,
        metadata: Bundle,
        params: InstallParams,
        isConnected: Boolean,
        metadataInvalid: Boolean,
    )

    /**
     * Only callback, context and action are carried from params into InstallParams.
     */
    override fun installAll(
        data: List<String>,
        metadata: Bundle,
        params: InstallerBase.Params,
        isConnected: Boolean,
        metadataInvalid: Boolean
    ) = installApplications(data, metadata, InstallParams(params.callback, params.context, params.action), isConnected, metadataInvalid)
}
