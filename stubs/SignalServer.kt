/*
 * Stand-in for the Signal server, which this project doesn't hold: a small working HTTP server that
 * serves exactly the calls in Api.kt, kept in memory. Accounts with bearer tokens and one SUDO
 * account, one answer per user per day, the ring schedule computed from the settings and the clock,
 * and the 5-minute test signal. Started by the README's command, or in-process by the tests.
 */
package uz.signal.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SignalServer(port: Int, sudoUsername: String, sudoPassword: String, var clock: Clock = Clock.systemDefaultZone()) {

    class User(var username: String, var password: String, var name: String, val createdAt: String, val sudo: Boolean = false)
    class Answer(val value: Int, val at: String)
    private class Fail(val code: Int, message: String) : Exception(message)

    private val users = mutableListOf(User(sudoUsername, sudoPassword, "SUDO", "", sudo = true))
    private val tokens = HashMap<String, User>()
    private val answers = HashMap<Pair<User, LocalDate>, Answer>()
    private val settings = JSONObject()
        .put("ringStart", "08:45").put("ringCount", 3).put("ringIntervalMin", 5)
        .put("ringDurationSec", 90).put("deadline", "09:00").put("ringsEnabled", true)
    private var testId: Long? = null
    private var testUntil = Instant.MIN
    /** testId -> the usernames whose devices acknowledged it */
    val acks = HashMap<Long, MutableSet<String>>()

    private val http = HttpServer.create(InetSocketAddress(port), 0).apply {
        createContext("/api/") { ex -> reply(ex) }
        start()
    }
    val port: Int get() = http.address.port

    fun stop() = http.stop(0)

    private fun reply(ex: HttpExchange) {
        val (code, json) = try {
            200 to synchronized(this) { route(ex) }
        } catch (e: Fail) {
            e.code to JSONObject().put("ok", false).put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("ok", false).put("error", "Noto'g'ri so'rov")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (method == "POST" && path == "/api/login") return login(body)

        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: throw Fail(401, "Avtorizatsiya talab qilinadi")
        val userPath = path.removePrefix("/api/admin/users/")
        return when {
            method == "GET" && path == "/api/state" -> state(me)
            method == "POST" && path == "/api/submit" -> submit(me, body.getInt("value"))
            method == "POST" && path == "/api/test-ack" -> {
                acks.getOrPut(body.getLong("testId")) { mutableSetOf() }.add(me.username); ok()
            }
            !path.startsWith("/api/admin/") -> throw Fail(404, "Topilmadi")
            !me.sudo -> throw Fail(403, "Ruxsat yo'q")
            method == "GET" && path == "/api/admin/users" ->
                ok().put("users", JSONArray(managed().map {
                    JSONObject().put("username", it.username).put("name", it.name).put("createdAt", it.createdAt)
                }))
            method == "POST" && path == "/api/admin/users" -> addUser(body)
            method == "PUT" && userPath != path -> editUser(find(userPath), body)
            method == "DELETE" && userPath != path -> {
                val u = find(userPath)
                users.remove(u); tokens.values.removeAll { it === u }; ok()
            }
            method == "PUT" && path == "/api/admin/settings" -> updateSettings(body)
            method == "POST" && path == "/api/admin/test" -> {
                testId = maxOf(clock.millis(), (testId ?: 0L) + 1)
                testUntil = clock.instant().plus(Duration.ofMinutes(5))
                ok().put("testId", testId)
            }
            method == "GET" && path == "/api/admin/entries" -> entries()
            method == "PUT" && path == "/api/admin/password" -> {
                if (body.optString("current") != me.password) throw Fail(400, "Joriy parol noto'g'ri")
                val newPassword = body.optString("newPassword")
                if (newPassword.isEmpty()) throw Fail(400, "Yangi parol bo'sh")
                me.password = newPassword; ok()
            }
            else -> throw Fail(404, "Topilmadi")
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun today() = LocalDate.now(clock)
    private fun managed() = users.filter { !it.sudo }
    private fun find(username: String) = managed().find { it.username == username }
        ?: throw Fail(404, "Foydalanuvchi topilmadi")

    private fun login(body: JSONObject): JSONObject {
        val u = users.find { it.username == body.optString("username") && it.password == body.optString("password") }
            ?: throw Fail(401, "Login yoki parol noto'g'ri")
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return ok().put("token", token).put("username", u.username).put("name", u.name).put("isSudo", u.sudo)
    }

    private fun state(me: User): JSONObject {
        val answer = answers[me to today()]
        val now = LocalTime.now(clock).toSecondOfDay()
        val deadline = seconds(settings.getString("deadline"))
        val starts = ringStarts(settings).filter { it < deadline }
        val active = settings.getBoolean("ringsEnabled") && !me.sudo && answer == null
        val ringing = active && now < deadline &&
            starts.any { now >= it && now < it + settings.getInt("ringDurationSec") }
        val next = if (active) starts.firstOrNull { it > now } else null
        val test = testId != null && clock.instant().isBefore(testUntil)
        return ok().put("name", me.name)
            .put("submitted", answer != null).put("submittedValue", answer?.value).put("submittedAt", answer?.at)
            .put("shouldRing", ringing).put("testMode", test).put("testId", if (test) testId else null)
            .put("nextRingAt", next?.let { LocalTime.ofSecondOfDay(it.toLong()).format(HH_MM) })
            .put("settings", JSONObject(settings.toString()))
    }

    private fun submit(me: User, value: Int): JSONObject {
        if (value < 0) throw Fail(400, "Son noto'g'ri")
        if (answers.containsKey(me to today())) throw Fail(409, "Bugun javob allaqachon berilgan")
        val at = LocalTime.now(clock).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        answers[me to today()] = Answer(value, at)
        return ok().put("at", at)
    }

    private fun addUser(body: JSONObject): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Fail(400, "Login va parol kiritish shart")
        if (users.any { it.username == username }) throw Fail(409, "Bu login band")
        users.add(User(username, password, body.optString("name"), LocalDateTime.now(clock).withNano(0).toString()))
        return ok()
    }

    private fun editUser(u: User, body: JSONObject): JSONObject {
        val username = body.optString("username", u.username).trim()
        if (username.isEmpty()) throw Fail(400, "Login kiritish shart")
        if (username != u.username && users.any { it.username == username }) throw Fail(409, "Bu login band")
        u.username = username
        body.optString("password").let { if (it.isNotEmpty()) u.password = it }
        if (body.has("name")) u.name = body.getString("name")
        return ok()
    }

    private fun updateSettings(body: JSONObject): JSONObject {
        val next = JSONObject(settings.toString())
        for (key in settings.keys()) if (body.has(key)) next.put(key, body.get(key))
        try {
            ringStarts(next); next.getInt("ringDurationSec")
            seconds(next.getString("deadline")); next.getBoolean("ringsEnabled")
        } catch (e: Exception) {
            throw Fail(400, "Sozlamalar noto'g'ri")
        }
        for (key in next.keys()) settings.put(key, next.get(key))
        return ok()
    }

    private fun entries(): JSONObject {
        val list = JSONArray()
        var total = 0
        var count = 0
        for (u in managed()) {
            val a = answers[u to today()]
            if (a != null) { total += a.value; count++ }
            list.put(JSONObject().put("username", u.username).put("name", u.name).put("value", a?.value).put("at", a?.at))
        }
        return ok().put("date", today().toString()).put("list", list).put("total", total).put("count", count)
    }

    companion object {
        private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

        private fun seconds(time: String) = LocalTime.parse(time).toSecondOfDay()

        /** Today's ring starts, in seconds of the day: ringCount rings, ringIntervalMin apart. */
        private fun ringStarts(s: JSONObject): List<Int> {
            val start = seconds(s.getString("ringStart"))
            val interval = s.getInt("ringIntervalMin") * 60
            return (0 until s.getInt("ringCount")).map { start + it * interval }.filter { it < 24 * 3600 }
        }
    }
}

/** Arguments: port, SUDO login, SUDO password. */
fun main(args: Array<String>) {
    if (args.size != 3) {
        System.err.println("Usage: SignalServer <port> <sudo-login> <sudo-password>")
        return
    }
    val server = SignalServer(args[0].toInt(), args[1], args[2])
    println("Signal server stand-in on http://localhost:${server.port}")
}
