// Stand-in for the installer service (another program on the device) that the client binds over AIDL.
package installerservice

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import ignite.IgniteCallback
import ignite.IgniteServiceApi
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the installer service, the other program on the device that the client binds by
 * the action "com.welsavel.ignite.cl.IgniteRemoteService". It answers the client's AIDL calls with
 * the JSON the client reads ({"data": ..., "taskId": ..., "partnerMetadata": ...}, errors as
 * {"data": {"code": ..., "message": ...}}) and keeps its own state: the apps it can install, the
 * apps installed, its tasks and the sessions it granted. Answers arrive later on the main looper,
 * as they would from another process.
 */
class InstallerServiceStandIn(
    /** The secret a client must authenticate with. */
    private val clientSecret: String,
    /** Package name to title of the apps the service can install. */
    catalog: Map<String, String>,
) : IgniteServiceApi.Stub() {

    private val catalog = LinkedHashMap(catalog)
    private val installed = linkedMapOf<String, Int>()
    private val tasks = linkedMapOf<String, JSONObject>()
    private val sessions = mutableSetOf<String>()
    private var counter = 0
    private val main = Handler(Looper.getMainLooper())

    /** The version payload; replace it to answer version() with an error. */
    var versionData: JSONObject = JSONObject()
        .put("versionName", "3.2.0")
        .put("versionCode", 32)
        .put("features", JSONArray()
            .put(feature("Installable", 2, "installs applications"))
            .put(feature("Viewable", 1, "shows application details")))

    /** How many of the next requests find their session expired (error 14). */
    var sessionsToExpire = 0

    /** Events the client sent (category/action). */
    val events = mutableListOf<String>()

    fun isInstalled(packageName: String) = packageName in installed

    fun taskStatus(taskId: String): String? = tasks[taskId]?.optString("status")

    override fun version(): String = JSONObject().put("data", versionData).toString()

    override fun initialize(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        val id = arguments?.getString("clientId")
        if (id.isNullOrEmpty() || arguments.getString("clientSecret") != clientSecret) {
            return later { callback?.onFailure(error(13, "Authentication failed for client $id", null, null)) }
        }
        val token = "session-${++counter}"
        sessions.add(token)
        later { callback?.onAck(JSONObject().put("data", JSONObject().put("token", token).put("expiresIn", 3600)).toString()) }
    }

    override fun sendEvent(category: String?, action: String?, extras: Bundle?, callback: IgniteCallback?) {
        events.add("$category/$action")
        later { callback?.onAck(JSONObject().put("data", JSONObject()).toString()) }
    }

    override fun startSession(arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        val partner = options?.getString("partnerMetadata")
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", null, partner)) }
        val app = JSONObject(arguments?.getString("data") ?: "{}").optJSONObject("data") ?: JSONObject()
        val packageName = app.optString("packageName")
        val taskId = "task-${++counter}"
        if (packageName !in catalog) {
            return later { callback?.onFailure(error(404, "Application not found: $packageName", taskId, partner, app)) }
        }
        val task = JSONObject().put("taskId", taskId).put("status", "SCHEDULED").put("application", app)
        partner?.let { task.put("partnerMetadata", it) }
        tasks[taskId] = task
        later { callback?.onNotify(task.toString()) }
        later {
            if (task.getString("status") == "CANCELLED") {
                callback?.onFailure(error(410, "Task cancelled: $taskId", taskId, partner, app))
                return@later
            }
            task.put("status", "STARTED")
            callback?.onUpdate(task.toString())
            val progress = JSONObject().put("progress", JSONObject().put("value", 50.0).put("action", "DOWNLOADING"))
                .put("application", app)
            callback?.onResult(envelope(progress, taskId, partner))
            installed[packageName] = (installed[packageName] ?: 0) + 1
            task.put("status", "COMPLETED")
            callback?.onAck(envelope(app, taskId, partner))
        }
    }

    override fun updateSession(sessionId: String?, arguments: Bundle?, options: Bundle?, callback: IgniteCallback?) {
        val task = tasks[sessionId]
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", sessionId, null)) }
        if (task == null || task.getString("status") == "COMPLETED") {
            return later { callback?.onFailure(error(409, "Task cannot be cancelled: $sessionId", sessionId, null)) }
        }
        task.put("status", "CANCELLED")
        later { callback?.onAck(envelope(JSONObject(), sessionId, null)) }
    }

    override fun fetchContent(contentId: String?, actionType: String, options: Bundle?, callback: IgniteCallback?) {
        val partner = options?.getString("partnerMetadata")
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", null, partner)) }
        val taskId = "task-${++counter}"
        if (contentId == null || !isInstalled(contentId) || actionType !in listOf("OPEN", "UNINSTALL")) {
            return later { callback?.onFailure(error(400, "Cannot $actionType $contentId", taskId, partner)) }
        }
        if (actionType == "UNINSTALL") installed.remove(contentId)
        later { callback?.onAck(envelope(JSONObject().put("packageName", contentId), taskId, partner)) }
    }

    override fun queryStatus(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", offerId, null)) }
        val task = tasks[offerId]
            ?: return later { callback?.onFailure(error(404, "Unknown task: $offerId", offerId, null)) }
        later { callback?.onAck(task.toString()) }
    }

    override fun requestOffers(placementId: String?, options: Bundle?, config: Bundle?, callback: IgniteCallback?) {
        val partner = options?.getString("partnerMetadata")
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", null, partner)) }
        val taskId = "task-${++counter}"
        val data = when (placementId) {
            "inventory" -> JSONObject().put("packages",
                JSONArray(installed.keys.map { JSONObject().put("packageName", it) }))
            "applications" -> JSONObject().put("applications", JSONArray(catalog.keys.map { summary(it) }))
            else -> return later { callback?.onFailure(error(400, "Unknown request: $placementId", taskId, partner)) }
        }
        later { callback?.onAck(envelope(data, taskId, partner)) }
    }

    override fun loadOffer(offerId: String?, options: Bundle?, callback: IgniteCallback?) {
        val partner = options?.getString("partnerMetadata")
        if (!sessionValid(options)) return later { callback?.onFailure(error(14, "Session expired", null, partner)) }
        if (offerId !in catalog) return later { callback?.onFailure(error(404, "Application not found: $offerId", null, partner)) }
        later { callback?.onAck(envelope(JSONObject().put("applicationSummary", summary(offerId!!)), null, partner)) }
    }

    override fun setPlacement(position: Int, offerId: String?) {
        events.add("placement/$position/$offerId")
    }

    private fun sessionValid(options: Bundle?): Boolean {
        val token = options?.getString("sessionToken")
        if (token != null && sessionsToExpire > 0) {
            sessionsToExpire--
            sessions.remove(token)
        }
        return token in sessions
    }

    private fun summary(packageName: String) = JSONObject()
        .put("packageName", packageName)
        .put("title", catalog[packageName])
        .put("versionCode", 1)
        .put("installed", isInstalled(packageName))

    private fun later(answer: () -> Unit) {
        main.post(answer)
    }

    private companion object {
        fun feature(type: String, versionCode: Int, description: String) =
            JSONObject().put("type", type).put("versionCode", versionCode).put("description", description)

        fun envelope(data: JSONObject, taskId: String?, partner: String?): String = JSONObject()
            .put("data", data).put("taskId", taskId).put("partnerMetadata", partner).toString()

        fun error(code: Int, message: String, taskId: String?, partner: String?, app: JSONObject? = null) =
            envelope(JSONObject().put("code", code).put("message", message).put("application", app), taskId, partner)
    }
}
