/*
 * STAND-IN for the school API server, which can't be had here: the JDK's HTTP server with its own
 * seed data, serving ApiClient's endpoints under /api/v1 and web-session pages under /web.
 */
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

class SchoolServer(port: Int = 0) {
    class User(val name: String, val email: String, val password: String, val role: String)
    class Device(val id: Int, val user: User, val label: String, val since: String)
    class Token(val user: User, val device: Device, val expiresAt: Long, var revoked: Boolean = false)
    class Student(val id: Int, val name: String, val admissionNo: String, val classId: Int, val sectionId: Int)
    class Saved(val status: String, val remark: String, val savedAtSecond: Long)
    private class Failure(val status: Int, val code: String, override val message: String, val extra: JSONObject? = null) :
        Exception(message)

    val schoolCode = "demo"
    val schoolName = "Greenfield High School"
    val users = listOf(
        User("Asha Rao", "asha@greenfield.example", "teach123", "teacher"),
        User("Ben Okafor", "ben@greenfield.example", "admin123", "admin"),
    )
    /** Class 5 has sections A and B; class 6 has none. Class 5 A needs two roster pages. */
    private val classes = JSONArray()
        .put(JSONObject().put("id", 5).put("name", "Class 5").put("sections", JSONArray()
            .put(JSONObject().put("id", 51).put("name", "A")).put(JSONObject().put("id", 52).put("name", "B"))))
        .put(JSONObject().put("id", 6).put("name", "Class 6").put("sections", JSONArray()))
    val students: List<Student>
    private val tokens = mutableMapOf<String, Token>()
    private val devices = mutableListOf<Device>()
    private val webLinks = mutableMapOf<String, String>()
    private val batches = mutableSetOf<String>()
    /** Saved marks by date and student id. */
    val saved = mutableMapOf<Pair<String, Int>, Saved>()

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val first = listOf("Aarav", "Bela", "Chidi", "Dana", "Emeka", "Farah", "Gita", "Hugo", "Ines", "Jonah")
        val last = listOf("Khan", "Lopez", "Mensah")
        var id = 1000
        students = (0 until 26).map { i ->
            val (c, s) = when { i < 16 -> 5 to 51; i < 22 -> 5 to 52; else -> 6 to 0 }
            id++
            Student(id, "${first[i % 10]} ${last[i % 3]}", "ADM-$id", c, s)
        }
        http.createContext("/api/v1/") { ex -> api(ex) }
        http.createContext("/web/") { ex -> web(ex) }
    }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1"

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    @Synchronized
    private fun api(ex: HttpExchange) {
        val reply = try {
            val query = parseQuery(ex.requestURI.rawQuery)
            val text = ex.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (query["school"] != schoolCode) throw Failure(404, "unknown_school", "No school uses that code.")
            val route = ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/v1/")
            200 to JSONObject().put("ok", true).put("data", handle(route, query, body, ex))
        } catch (f: Failure) {
            val error = (f.extra ?: JSONObject()).put("code", f.code).put("message", f.message)
            f.status to JSONObject().put("ok", false).put("error", error)
        }
        send(ex, reply.first, "application/json", reply.second.toString())
    }

    private fun handle(route: String, query: Map<String, String>, body: JSONObject, ex: HttpExchange): JSONObject =
        when (route) {
            "POST auth/login" -> login(body)
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val t = tokens[token]
                if (t == null || t.revoked || System.currentTimeMillis() >= t.expiresAt) {
                    throw Failure(401, "unauthorized", "Your session has ended. Please sign in again.")
                }
                when (route) {
                    "POST auth/logout" -> JSONObject().also { t.revoked = true }
                    "GET auth/me" -> JSONObject().put("user", userJson(t.user))
                        .put("school", JSONObject().put("code", schoolCode).put("name", schoolName))
                    "GET auth/devices" -> JSONObject().put("devices", JSONArray(devices.filter { d ->
                        d.user == t.user && tokens.values.any { it.device == d && !it.revoked }
                    }.map { JSONObject().put("id", it.id).put("label", it.label).put("signed_in_at", it.since) }))
                    "POST auth/devices/revoke" -> {
                        val device = devices.firstOrNull { it.user == t.user && it.id == query["id"]?.toIntOrNull() }
                            ?: throw Failure(404, "not_found", "No such device.")
                        tokens.values.filter { it.device == device }.forEach { it.revoked = true }
                        JSONObject()
                    }
                    "POST auth/web-session" -> {
                        val code = UUID.randomUUID().toString()
                        webLinks[code] = body.optString("page", "home")
                        JSONObject().put("url", "http://127.0.0.1:$port/web/open?code=$code")
                    }
                    "GET classes" -> JSONObject().put("classes", classes)
                    "GET students" -> roster(query)
                    "GET attendance" -> {
                        val date = query["date"].orEmpty()
                        JSONObject().put("records", JSONArray(inClass(query).mapNotNull { s ->
                            saved[date to s.id]?.let {
                                JSONObject().put("student_id", s.id).put("status", it.status).put("remark", it.remark)
                            }
                        }))
                    }
                    "POST attendance/save" -> save(body)
                    else -> throw Failure(404, "not_found", "No such endpoint: $route")
                }
            }
        }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull { it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
            ?: throw Failure(401, "invalid_credentials", "Wrong email or password.")
        val label = body.optString("device").ifBlank { "Unknown device" }
        val device = devices.firstOrNull { it.user == user && it.label == label }
            ?: Device(devices.size + 1, user, label, iso(System.currentTimeMillis())).also { devices.add(it) }
        val token = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + 8 * 3600_000L
        tokens[token] = Token(user, device, expires)
        return JSONObject().put("token", token).put("expires_at", iso(expires)).put("user", userJson(user))
            .put("school", JSONObject().put("code", schoolCode).put("name", schoolName))
    }

    private fun inClass(query: Map<String, String>) = students.filter { s ->
        query["class_id"]?.let { it.toInt() == s.classId } ?: true &&
            query["section_id"]?.let { it.toInt() == s.sectionId } ?: true
    }

    private fun roster(query: Map<String, String>): JSONObject {
        val all = inClass(query)
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = minOf(query["limit"]?.toIntOrNull() ?: PAGE_CAP, PAGE_CAP)
        val page = all.drop(offset).take(limit)
        return JSONObject().put("students", JSONArray(page.map {
            JSONObject().put("id", it.id).put("name", it.name).put("admission_no", it.admissionNo)
        })).put("has_more", offset + page.size < all.size).put("next_offset", offset + page.size)
    }

    private fun save(body: JSONObject): JSONObject {
        val batchId = body.getString("batch_id")
        if (batchId in batches) return JSONObject().put("applied", 0).put("duplicate", true)
        val date = body.getString("date")
        val records = body.getJSONArray("records")
        val marks = (0 until records.length()).map { records.getJSONObject(it) }
        val conflicts = marks.filter { m ->
            val old = saved[date to m.getInt("student_id")] ?: return@filter false
            old.status != m.getString("status") && old.savedAtSecond > parseIso(m.getString("client_ts")) / 1000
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

    /** The one-time pages that auth/web-session links to, and the file they offer. */
    @Synchronized
    private fun web(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/web/files/timetable.csv") {
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"timetable.csv\"")
            return send(ex, 200, "text/csv", "day,period,subject\nMonday,1,Maths\nMonday,2,Science\n")
        }
        val page = parseQuery(ex.requestURI.rawQuery)["code"]?.let { webLinks.remove(it) }
            ?: return send(ex, 404, "text/html", "<p>This link has expired.</p>")
        send(ex, 200, "text/html", """<!doctype html><html><head><title>$schoolName: $page</title></head><body>
            |<h1>$page</h1>
            |<p><a href="/web/files/timetable.csv">Download the timetable</a></p>
            |<p><a href="https://www.example.org/">Education board website</a></p>
            |<button onclick="SolveriaApp.print()">Print</button>
            |</body></html>""".trimMargin())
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
        fun iso(millis: Long): String = format().format(Date(millis))
        fun parseIso(text: String): Long = format().parse(text)!!.time

        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = SchoolServer(args.firstOrNull()?.toInt() ?: 0).start()
            println("Stand-in school server at ${server.baseUrl} (school code ${server.schoolCode})")
        }
    }
}
