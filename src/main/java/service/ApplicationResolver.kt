package service

import android.content.Context
import android.os.Bundle
import api.RequestDataHelper
import com.welsavel.ignite.cl.aidl.client.models.Application

/**
 * Resolves the caller's install entries into applications, and those into request data.
 */
class ApplicationResolver(private val helper: RequestDataHelper) {
    enum class Mode { INSTALL }

    /**
     * context may be null and goes to the helper as is; the result may be null.
     */
    fun resolve(item: String, metadata: Bundle, context: Context?, mode: Mode): Application? =
        helper.createApplication(item, metadata, context)

    fun toRequestData(application: Application): String = helper.toRequestData(application)
}
