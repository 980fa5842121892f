/*
 * Checks the JSON readers and writer behind the client models. A JSON array becomes a flow of
 * request data, and a JSON object becomes a TaskInfo or a local data class. toJsonObject writes a
 * model back as a JSON object. Keys that are absent or null come out as null fields, lists of
 * numbers and of nested objects survive a round trip, and an object without taskId makes fromJson
 * throw JSONException.
 */
package ignitetest

import app.api.fromJson
import app.api.toJsonObject
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import install.fromJsonArray
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class IgniteJsonReadersTest {
    @Test
    fun readersFillModelsWithNullableFieldsMissingOrPresent() {
        // The first element has no applicationId or uri keys, and the second has packageName as an
        // explicit null; both must yield null in the model.
        val requests = JSONArray("""[{"data": {"packageName": "com.example.a"}},
            {"data": {"applicationId": "42", "uri": "content://x/a.apk", "packageName": null}}]""")
        assertEquals(
            listOf(ApplicationRequestData(Application(packageName = "com.example.a")),
                ApplicationRequestData(Application("42", "content://x/a.apk", null))),
            runBlocking { requests.fromJsonArray().toList() })

        assertEquals(TaskInfo("t1", null, null, null), fromJson("""{"taskId": "t1"}""", TaskInfo::class))
        assertEquals(TaskInfo("t2", "STARTED", Application(packageName = "p"), "m"),
            fromJson("""{"taskId": "t2", "status": "STARTED", "application": {"packageName": "p"}, "partnerMetadata": "m"}""", TaskInfo::class))

        // Only silent is given, so the written object is expected to carry silent and to leave out
        // priority entirely.
        val config = toJsonObject(RequestConfig(silent = true), RequestConfig::class)
        assertEquals(true, config.getBoolean("silent"))
        assertFalse(config.has("priority"))
    }

    /**
     * Declared here so that the round trip covers both a list of Ints and a list of nested
     * Application objects, one of them with a null uri.
     */
    data class Scores(val points: List<Int>, val apps: List<Application>)

    @Test
    fun listsOfNumbersAndOfObjectsRoundTrip() {
        val scores = Scores(listOf(3, 1), listOf(Application(packageName = "p"), Application("7", null, "q")))
        assertEquals(scores, fromJson(toJsonObject(scores, Scores::class).toString(), Scores::class))
    }

    @Test(expected = JSONException::class)
    fun aMissingRequiredFieldIsRefused() {
        fromJson("""{"status": "STARTED"}""", TaskInfo::class)
    }
}
