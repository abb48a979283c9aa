/*
 * Wraps the app's JSON-over-HTTP backend. Each public call builds a small JSON body, sends it
 * through the shared `request` helper, and maps the reply into a data class or throws
 * `ApiException`. The base URL and bearer token are read from `Store` on every call, so the server
 * URL must be set before any call, and the token is attached only while `Store` holds one. Calls
 * use `execute()`, so they block the calling thread until the reply arrives or a timeout hits.
 * Non-2xx replies and unparsable bodies become `ApiException` with the HTTP status, and most
 * endpoints also require an `ok` flag set to true.
 */
package uz.signal.app

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {

    /**
     * `status` holds the HTTP code when one is known; it stays 0 when only the `ok` flag was
     * false, as in `state`, `submit` and the admin calls.
     */
    class ApiException(message: String, val status: Int = 0) : Exception(message)

    /**
     * Shared by all calls, with a 10-second limit on each of connect, read and write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun url(path: String): String {
        val s = Store.serverUrl
        if (s.isEmpty()) throw ApiException("Avval server manzilini kiriting")
        return s.trimEnd('/') + path
    }

    /**
     * A null body on POST or PUT is sent as "{}". GET and DELETE send no body.
     */
    private fun request(method: String, path: String, body: String?): JSONObject {
        val builder = Request.Builder().url(url(path))
        Store.token?.let { builder.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((body ?: "{}").toRequestBody(JSON))
            "PUT" -> builder.put((body ?: "{}").toRequestBody(JSON))
            "DELETE" -> builder.delete()
        }
        // `use` closes the response whether the method returns or throws.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // When the body is not JSON, the message depends on the status: a non-2xx status gets
            // the error text with its code, and a 2xx status gets the invalid-reply text. Both
            // carry the code.
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                if (!resp.isSuccessful) throw ApiException("Server xatolik (${resp.code})", resp.code)
                throw ApiException("Server javobi noto'g'ri", resp.code)
            }
            // The server's `error` field is used as the message when present, otherwise a generic
            // text with the status code.
            if (!resp.isSuccessful) {
                throw ApiException(json.optString("error", "Server xatolik (${resp.code})"), resp.code)
            }
            return json
        }
    }

    data class LoginResult(
        val token: String,
        val username: String,
        val name: String,
        val isSudo: Boolean
    )

    /**
     * Success is judged by the presence of `token`, not by `ok`. A 2xx reply without a token is
     * reported with status 401. A missing `username` makes `getString` throw `JSONException`
     * rather than `ApiException`.
     */
    fun login(username: String, password: String): LoginResult {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val j = request("POST", "/api/login", body)
        if (!j.has("token")) throw ApiException(j.optString("error", "Xatolik yuz berdi"), 401)
        return LoginResult(
            token = j.getString("token"),
            username = j.getString("username"),
            name = j.optString("name"),
            isSudo = j.optBoolean("isSudo")
        )
    }

    data class StateResult(
        val submitted: Boolean,
        val submittedValue: Int?,
        val submittedAt: String?,
        val shouldRing: Boolean,
        val testMode: Boolean,
        val testId: Long?,
        val nextRingAt: String?,
        val settings: JSONObject,
        val name: String
    )

    /**
     * `isNull` is true both for a missing key and for JSON null, so absent optional fields become
     * null instead of 0 or "". A missing `settings` object makes `getJSONObject` throw
     * `JSONException`.
     */
    fun state(): StateResult {
        val j = request("GET", "/api/state", null)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
        return StateResult(
            submitted = j.optBoolean("submitted"),
            submittedValue = if (j.isNull("submittedValue")) null else j.optInt("submittedValue"),
            submittedAt = if (j.isNull("submittedAt")) null else j.optString("submittedAt"),
            shouldRing = j.optBoolean("shouldRing"),
            testMode = j.optBoolean("testMode"),
            testId = if (j.isNull("testId")) null else j.optLong("testId"),
            nextRingAt = if (j.isNull("nextRingAt")) null else j.optString("nextRingAt"),
            settings = j.getJSONObject("settings"),
            name = j.optString("name")
        )
    }

    /**
     * Returns the server's `at` field, or "" if the reply lacks it.
     */
    fun submit(value: Int): String {
        val body = JSONObject().put("value", value).toString()
        val j = request("POST", "/api/submit", body)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
        return j.optString("at")
    }

    data class UserInfo(val username: String, val name: String?, val createdAt: String?)

    /**
     * There is no `ok` check here, so only HTTP-level errors raise. A reply without a `users`
     * array gives an empty list.
     */
    fun adminUsers(): List<UserInfo> {
        val j = request("GET", "/api/admin/users", null)
        val arr = j.optJSONArray("users") ?: return emptyList()
        val out = ArrayList<UserInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                UserInfo(
                    username = o.optString("username"),
                    name = if (o.isNull("name")) null else o.optString("name"),
                    createdAt = if (o.isNull("createdAt")) null else o.optString("createdAt")
                )
            )
        }
        return out
    }

    fun adminAddUser(username: String, password: String, name: String) {
        val body = JSONObject().put("username", username).put("password", password).put("name", name).toString()
        val j = request("POST", "/api/admin/users", body)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }

    /**
     * Only non-null arguments are sent, so passing all nulls sends "{}". `oldUsername` is
     * URI-encoded so that characters such as "/" stay inside one path segment.
     */
    fun adminEditUser(oldUsername: String, username: String?, password: String?, name: String?) {
        val body = JSONObject()
        username?.let { body.put("username", it) }
        password?.let { body.put("password", it) }
        name?.let { body.put("name", it) }
        val j = request("PUT", "/api/admin/users/${Uri.encode(oldUsername)}", body.toString())
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }

    fun adminDeleteUser(username: String) {
        val j = request("DELETE", "/api/admin/users/${Uri.encode(username)}", null)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }

    fun adminUpdateSettings(settings: JSONObject) {
        val j = request("PUT", "/api/admin/settings", settings.toString())
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }

    /**
     * Returns the new test's id, or 0 when the reply has no `testId`.
     */
    fun adminTest(): Long {
        val j = request("POST", "/api/admin/test", null)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
        return j.optLong("testId")
    }

    /**
     * Sends the id received from `adminTest` or from `state().testId` back to the server.
     */
    fun testAck(testId: Long) {
        val body = JSONObject().put("testId", testId).toString()
        val j = request("POST", "/api/test-ack", body)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }

    data class EntryInfo(val username: String, val name: String, val value: Int?, val at: String?)
    data class EntriesResult(val date: String, val list: List<EntryInfo>, val total: Int, val count: Int)

    /**
     * A reply without `list` yields an empty result with total and count 0. Otherwise `total` and
     * `count` are taken from the server, not computed from the list, and default to 0 if missing.
     */
    fun adminEntries(): EntriesResult {
        val j = request("GET", "/api/admin/entries", null)
        val arr = j.optJSONArray("list") ?: return EntriesResult(j.optString("date"), emptyList(), 0, 0)
        val list = ArrayList<EntryInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                EntryInfo(
                    username = o.optString("username"),
                    name = o.optString("name"),
                    value = if (o.isNull("value")) null else o.optInt("value"),
                    at = if (o.isNull("at")) null else o.optString("at")
                )
            )
        }
        return EntriesResult(j.optString("date"), list, j.optInt("total"), j.optInt("count"))
    }

    /**
     * The server checks `current` against the stored password. A mismatch arrives as a non-2xx
     * reply with an error message or as `ok` false.
     */
    fun adminChangePassword(current: String, newPassword: String) {
        val body = JSONObject().put("current", current).put("newPassword", newPassword).toString()
        val j = request("PUT", "/api/admin/password", body)
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "Xatolik yuz berdi"))
    }
}
