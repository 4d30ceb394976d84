/* STAND-IN for the school API server: ApiClient's endpoints under /api/v1 and one-time pages under /web. */
package com.solveria.edu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SchoolServer(private var port: Int = 0) {
    class User(val name: String, val email: String, val password: String, val role: String)
    class Token(val id: Int, val user: User, val label: String, val expiresAt: Long, var revoked: Boolean = false)
    class Student(val id: Int, val name: String, val classId: Int, val sectionId: Int)
    class Saved(val status: String, val remark: String, val savedAtSecond: Long)
    private class Failure(val status: Int, val code: String, message: String, val extra: JSONObject = JSONObject()) :
        Exception(message)

    val schoolCode = "demo"
    val schoolName = "Greenfield High School"
    val users = listOf(User("Asha Rao", "asha@greenfield.example", "teach123", "teacher"),
        User("Ben Okafor", "ben@greenfield.example", "admin123", "admin"))
    /** Class 5 A has 16 students (two roster pages). */
    private val classes = JSONArray()
        .put(JSONObject().put("id", 5).put("name", "Class 5").put("sections", JSONArray()
            .put(JSONObject().put("id", 51).put("name", "A")).put(JSONObject().put("id", 52).put("name", "B"))))
        .put(JSONObject().put("id", 6).put("name", "Class 6").put("sections", JSONArray()))
    val students = (0 until 26).map { i ->
        val first = listOf("Aarav", "Bela", "Chidi", "Dana", "Emeka", "Farah", "Gita", "Hugo", "Ines", "Jonah")[i % 10]
        Student(1001 + i, first + " " + listOf("Khan", "Lopez", "Mensah")[i % 3], if (i < 22) 5 else 6,
            if (i < 16) 51 else if (i < 22) 52 else 0)
    }
    private val tokens = mutableMapOf<String, Token>()
    private val webLinks = mutableMapOf<String, String>()
    private val batches = mutableSetOf<String>()
    /** Saved marks by date and student id. */
    val saved = mutableMapOf<Pair<String, Int>, Saved>()
    private var http: HttpServer? = null
    val baseUrl get() = "http://127.0.0.1:$port/api/v1"

    /** Serves, again on the same port after a stop, with the data kept. */
    fun start() = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/v1/") { ex -> api(ex) }
            createContext("/web/") { ex -> web(ex) }
            start()
        }
        port = http!!.address.port
    }
    fun stop() { http?.stop(0) }

    @Synchronized
    private fun api(ex: HttpExchange) {
        val (status, reply) = try {
            val query = parseQuery(ex.requestURI.rawQuery)
            val body = JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" })
            if (query["school"] != schoolCode) throw Failure(404, "unknown_school", "No school uses that code.")
            val route = ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/v1/")
            val token = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            200 to JSONObject().put("ok", true).put("data", handle(route, query, body, token))
        } catch (f: Failure) {
            f.status to JSONObject().put("ok", false).put("error", f.extra.put("code", f.code).put("message", f.message))
        }
        send(ex, status, "application/json", reply.toString())
    }

    private fun handle(route: String, query: Map<String, String>, body: JSONObject, t: Token?): JSONObject {
        if (route == "POST auth/login") return login(body)
        if (t == null || t.revoked || System.currentTimeMillis() >= t.expiresAt) {
            throw Failure(401, "unauthorized", "Your session has ended. Please sign in again.")
        }
        val user = t.user
        return when (route) {
            "POST auth/logout" -> JSONObject().also { t.revoked = true }
            "GET auth/me" -> JSONObject().put("user", userJson(user))
                .put("school", JSONObject().put("code", schoolCode).put("name", schoolName))
            "GET auth/devices" -> JSONObject().put("devices", JSONArray(tokens.values.filter { it.user == user && !it.revoked }
                .map { JSONObject().put("id", it.id).put("label", it.label) }))
            "POST auth/devices/revoke" -> JSONObject().also {
                (tokens.values.firstOrNull { it.user == user && it.id == query["id"]?.toIntOrNull() }
                    ?: throw Failure(404, "not_found", "No such device.")).revoked = true
            }
            "POST auth/web-session" -> {
                val code = UUID.randomUUID().toString()
                webLinks[code] = body.optString("page", "home")
                JSONObject().put("url", "http://127.0.0.1:$port/web/open?code=$code")
            }
            "GET classes" -> JSONObject().put("classes", classes)
            "GET students" -> {
                val all = inClass(query)
                val offset = query["offset"]?.toIntOrNull() ?: 0
                val page = all.drop(offset).take(minOf(query["limit"]?.toIntOrNull() ?: PAGE_CAP, PAGE_CAP))
                JSONObject().put("students", JSONArray(page.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("admission_no", "ADM-${it.id}")
                })).put("has_more", offset + page.size < all.size).put("next_offset", offset + page.size)
            }
            "GET attendance" -> JSONObject().put("records", JSONArray(inClass(query).mapNotNull { s ->
                saved[query["date"] to s.id]?.let {
                    JSONObject().put("student_id", s.id).put("status", it.status).put("remark", it.remark)
                }
            }))
            "POST attendance/save" -> save(body)
            else -> throw Failure(404, "not_found", "No such endpoint: $route")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull { it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
            ?: throw Failure(401, "invalid_credentials", "Wrong email or password.")
        val token = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + 8 * 3600_000L
        tokens[token] = Token(tokens.size + 1, user, body.optString("device"), expires)
        return JSONObject().put("token", token).put("expires_at", format().format(Date(expires)))
            .put("user", userJson(user)).put("school", JSONObject().put("code", schoolCode).put("name", schoolName))
    }

    private fun inClass(query: Map<String, String>) = students.filter { s ->
        query["class_id"]?.let { it.toInt() == s.classId } ?: true &&
            query["section_id"]?.let { it.toInt() == s.sectionId } ?: true
    }

    private fun save(body: JSONObject): JSONObject {
        val batchId = body.getString("batch_id")
        if (batchId in batches) return JSONObject().put("applied", 0).put("duplicate", true)
        val date = body.getString("date")
        val records = body.getJSONArray("records")
        val marks = (0 until records.length()).map { records.getJSONObject(it) }
        val conflicts = marks.filter { m ->
            val old = saved[date to m.getInt("student_id")] ?: return@filter false
            old.status != m.getString("status") && old.savedAtSecond > format().parse(m.getString("client_ts"))!!.time / 1000
        }.map { it.getInt("student_id") }
        if (conflicts.isNotEmpty()) {
            throw Failure(409, "conflict", "Some marks were changed on the server after you took them.",
                JSONObject().put("conflicting_students", JSONArray(conflicts)))
        }
        val now = System.currentTimeMillis() / 1000
        marks.forEach { saved[date to it.getInt("student_id")] = Saved(it.getString("status"), it.optString("remark"), now) }
        batches.add(batchId)
        return JSONObject().put("applied", marks.size).put("duplicate", false)
    }

    @Synchronized
    private fun web(ex: HttpExchange) {
        if (ex.requestURI.path == "/web/files/timetable.csv") {
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"timetable.csv\"")
            return send(ex, 200, "text/csv", "day,period,subject\nMonday,1,Maths\n")
        }
        val page = parseQuery(ex.requestURI.rawQuery)["code"]?.let { webLinks.remove(it) }
            ?: return send(ex, 404, "text/html", "<p>This link has expired.</p>")
        send(ex, 200, "text/html", "<h1>$schoolName: $page</h1><p><a href=\"/web/files/timetable.csv\">Timetable</a>" +
            "<p><a href=\"https://www.example.org/\">Education board</a><p><button onclick=\"SolveriaApp.print()\">Print</button>")
    }

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun userJson(u: User) = JSONObject().put("name", u.name).put("email", u.email).put("role", u.role)

    companion object {
        const val PAGE_CAP = 10

        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        @JvmStatic
        fun main(args: Array<String>) = println("Stand-in school server at " + SchoolServer(args.firstOrNull()?.toInt() ?: 0).start().baseUrl)

        private fun parseQuery(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}
