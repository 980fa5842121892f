/*
 * Sends install requests: the request data as text, the caller's callback, two bundles, and a
 * callback for the service's error answer.
 */
package service

import android.os.Bundle
import api.ApiRequestBase
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

/**
 * Sends install requests; [ApplicationRequestCallback] hears the service's error answer when the
 * request fails after re-authentication.
 */
interface RequestDispatcher {
    interface ApplicationRequestCallback : ApiRequestBase.ReAuthErrorAdapter {
        fun handleResponse(value: String)

        /**
         * Routes the re-authentication error answer into handleResponse, so implementers only need
         * to write handleResponse.
         */
        override fun onErrorResponse(value: String) = handleResponse(value)
    }

    fun sendApplicationsRequest(
        applicationsRequestData: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        responseCallback: ApplicationRequestCallback,
    )
}
