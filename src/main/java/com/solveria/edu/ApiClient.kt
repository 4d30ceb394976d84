/*
 * Wraps the school API over HttpURLConnection and org.json, turning each endpoint into a typed
 * Kotlin call. Every public method goes through the private request, which builds the URL from
 * baseUrl, the path and an encoded school parameter, sends an optional JSON body with an optional
 * bearer token, and folds any outcome, including transport and parse failures, into an Envelope.
 * Most callers then throw ApiException when the envelope is not ok, or map its data object into
 * small data classes; logout ignores the result and revokeDevice returns only the ok flag. The
 * token from login is what every later call passes back in.
 */
package com.solveria.edu

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny client for the school app API. Zero dependencies: HttpURLConnection + org.json. Every
 * call returns (or throws) a structured envelope so the UI can branch on the failure code.
 */
object ApiClient {
    private const val TAG = "SchoolApi"

    /**
     * Volatile makes a baseUrl written on one thread visible to requests started on others;
     * request reads it once per call when building the URL.
     */
    @Volatile
    var baseUrl: String = "https://school-portal.example/api/v1"

    /** Base origin (no trailing slash, no API prefix) for building absolute web URLs. */
    fun getWebBase(): String =
        baseUrl.removeSuffix("/").removeSuffix("/api/v1")

    /**
     * Every throw in this object passes status 0, with code and message taken from the envelope;
     * only submitAttendance fills data.
     */
    class ApiException(
        val status: Int,
        val code: String,
        override val message: String,
        val data: JSONObject? = null,
    ) : Exception(message)

    data class Envelope(val ok: Boolean, val data: JSONObject?, val error: JSONObject?) {
        // optString returns an empty string, not null, for a missing key, so the fallback text
        // appears only when there is no error object at all; an error object without "message"
        // yields "".
        fun message(): String = error?.optString("message") ?: "Something went wrong."
        // Same rule as message: an error object lacking "code" gives "", and "unknown" appears
        // only when error is null.
        fun code(): String = error?.optString("code") ?: "unknown"
    }

    /**
     * Raw request. Returns [Envelope] on any HTTP status (2xx => ok unless the body says otherwise).
     * A transport failure (offline / timeout) is also returned as an envelope with code "network".
     * The school is always sent as a `school` query parameter.
     */
    private fun request(
        method: String,
        path: String,
        school: String,
        token: String?,
        body: JSONObject? = null,
    ): Envelope {
        // The path may already carry its own query string.
        val separator = if ('?' in path) "&" else "?"
        // Example: path "students?limit=500&offset=0" with school "st mary" becomes
        // baseUrl/students?limit=500&offset=0&school=st+mary, because URLEncoder uses form
        // encoding. The path itself is not encoded, so callers assemble their own query parts.
        val url = URL(baseUrl + "/" + path + separator + "school=" + URLEncoder.encode(school, "UTF-8"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 20 seconds to connect, 30 seconds to read.
            connectTimeout = 20000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput has to be set before the output stream is requested in the try block,
                // or the connection refuses to open one.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        return try {
            if (body != null) {
                // Writing the body sits inside the try, so a failure while connecting to send also
                // ends up as the network envelope.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Non-2xx replies carry their body on errorStream, which may be null; the text is then
            // empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A blank body gives an empty object, so ok falls back to whether the status was 2xx.
            // A body that is not JSON makes JSONObject throw, and the catch below turns that into
            // the "network" envelope too.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            // An explicit "ok" in the body wins over the status, so a 200 reply with ok false
            // counts as a failure.
            Envelope(
                ok = json.optBoolean("ok", status in 200..299),
                data = json.optJSONObject("data"),
                error = json.optJSONObject("error"),
            )
        } catch (e: Exception) {
            // Transport failure (offline / refused / timeout) — surface as a network error envelope.
            Log.w(TAG, "$method $path failed", e)
            Envelope(
                ok = false,
                data = null,
                error = JSONObject()
                    .put("code", "network")
                    .put("message", "Could not reach the server. Check your connection and try again."),
            )
        } finally {
            // Runs after the envelope is built, on success and failure alike.
            conn.disconnect()
        }
    }

    data class LoginResult(
        val token: String,
        val expiresAt: String,
        val schoolName: String,
        val userName: String,
        val role: String,
    )

    fun login(school: String, email: String, password: String, device: String): LoginResult {
        val body = JSONObject()
            .put("school", school).put("email", email).put("password", password).put("device", device)
        /**
         * No token yet, so no Authorization header is sent; the school goes in both body and
         * query.
         */
        val env = request("POST", "auth/login", school, token = null, body = body)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        val data = env.data!!
        val user = data.getJSONObject("user")
        /**
         * userName falls back to the email when the name is blank or missing.
         */
        return LoginResult(
            token = data.getString("token"),
            expiresAt = data.optString("expires_at"),
            schoolName = data.optJSONObject("school")?.optString("name").orEmpty(),
            userName = user.optString("name").ifBlank { user.optString("email") },
            role = user.optString("role"),
        )
    }

    fun logout(school: String, token: String) {
        // The envelope is discarded, so a failed logout, network errors included, is silent.
        request("POST", "auth/logout", school, token)
    }

    /** Exchange the bearer session token for a web page URL. */
    fun webSession(school: String, token: String, page: String): String {
        // The school is sent in the body as well as in the query.
        val body = JSONObject().put("school", school).put("page", page).put("device", "app-webview")
        val env = request("POST", "auth/web-session", school, token, body)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        // "url" is required; getString throws JSONException if the server omits it.
        return env.data!!.getString("url")
    }

    fun me(school: String, token: String): JSONObject {
        val env = request("GET", "auth/me", school, token)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        return env.data!!
    }

    fun devices(school: String, token: String): JSONArray {
        val env = request("GET", "auth/devices", school, token)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        // A missing devices array yields an empty array rather than an error.
        return env.data!!.optJSONArray("devices") ?: JSONArray()
    }

    fun revokeDevice(school: String, token: String, id: Int): Boolean =
        request("POST", "auth/devices/revoke?id=$id", school, token).ok

    data class Section(val id: Int, val name: String)
    data class SchoolClass(val id: Int, val name: String, val sections: List<Section>)
    data class Student(val id: Int, val name: String, val admissionNo: String)
    data class Roster(val students: List<Student>, val hasMore: Boolean, val nextOffset: Int)

    fun classes(school: String, token: String): List<SchoolClass> {
        val env = request("GET", "classes", school, token)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        val arr = env.data!!.optJSONArray("classes") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            // A class without a sections array gets an empty list; a missing id makes getInt
            // throw.
            val secs = c.optJSONArray("sections") ?: JSONArray()
            SchoolClass(
                id = c.getInt("id"),
                name = c.optString("name"),
                sections = (0 until secs.length()).map { j ->
                    val s = secs.getJSONObject(j)
                    Section(s.getInt("id"), s.optString("name"))
                },
            )
        }
    }

    fun students(
        school: String, token: String, classId: Int?, sectionId: Int?, offset: Int, limit: Int = 500,
    ): Roster {
        // The suffix starts with "?", so request joins the school parameter with "&".
        val sb = StringBuilder("?limit=$limit&offset=$offset")
        if (classId != null) sb.append("&class_id=$classId")
        if (sectionId != null) sb.append("&section_id=$sectionId")
        val env = request("GET", "students$sb", school, token)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        val data = env.data!!
        val arr = data.optJSONArray("students") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            Student(s.getInt("id"), s.optString("name"), s.optString("admission_no"))
        }
        // Example: offset 0, limit 500 and no next_offset gives nextOffset 500; has_more defaults
        // to false, so a reply without it ends paging.
        return Roster(list, data.optBoolean("has_more", false), data.optInt("next_offset", offset + limit))
    }

    /** Flattened view of an existing mark for one student on a date. */
    data class ExistingMark(val studentId: Int, val status: String, val remark: String)

    /** Marks already saved for a class/section/date. */
    fun attendance(
        school: String, token: String, date: String, classId: Int?, sectionId: Int?,
    ): List<ExistingMark> {
        val sb = StringBuilder("?date=$date")
        if (classId != null) sb.append("&class_id=$classId")
        if (sectionId != null) sb.append("&section_id=$sectionId")
        val env = request("GET", "attendance$sb", school, token)
        if (!env.ok) throw ApiException(0, env.code(), env.message())
        /**
         * A missing records array yields an empty list; status and remark default to "" when
         * absent.
         */
        val arr = env.data!!.optJSONArray("records") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            ExistingMark(r.getInt("student_id"), r.optString("status"), r.optString("remark"))
        }
    }

    /** One mark to send to the server. */
    data class Mark(val studentId: Int, val status: String, val remark: String, val clientTs: String)

    data class SyncResult(val applied: Int, val duplicate: Boolean, val conflicts: List<Int>)

    /**
     * Save an attendance batch. Throws [ApiException] whenever the server does not acknowledge the
     * batch, including transport failures (surfaced by [request] as code "network"); the exception
     * carries the error object as its data.
     */
    @Suppress("LongParameterList")  // mirrors the server API contract (school/token/batch/date/class/section/marks)
    fun submitAttendance(
        school: String, token: String, batchId: String, date: String,
        classId: Int?, sectionId: Int?, marks: List<Mark>,
    ): SyncResult {
        val records = JSONArray()
        marks.forEach {
            records.put(JSONObject().put("student_id", it.studentId).put("status", it.status)
                .put("remark", it.remark).put("client_ts", it.clientTs))
        }
        /**
         * A null class or section is sent as 0; the school travels in both the body and the query.
         */
        val body = JSONObject().put("school", school).put("batch_id", batchId).put("date", date)
            .put("class_id", classId ?: 0).put("section_id", sectionId ?: 0).put("records", records)
        val env = request("POST", "attendance/save", school, token, body)
        if (!env.ok) {
            // Falls back to an empty object so the parsing below and the exception's data are
            // never null.
            val err = env.error ?: JSONObject()
            val conflicts = mutableListOf<Int>()
            err.optJSONArray("conflicting_students")?.let { c ->
                for (i in 0 until c.length()) conflicts.add(c.getInt(i))
            }
            // The exception's data is the whole error object, so callers read conflicting_students
            // and any other fields from it.
            throw ApiException(0, env.code(), env.message(), data = err)
        }
        val d = env.data!!
        /**
         * Success always returns an empty conflicts list; applied defaults to 0 and duplicate to
         * false when the server omits them.
         */
        return SyncResult(d.optInt("applied", 0), d.optBoolean("duplicate", false), emptyList())
    }
}
