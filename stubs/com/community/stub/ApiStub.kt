/*
 * Stand-in for the app's API server, which can't be had here: a JDK HttpServer that serves the calls of
 * com.community.tv.data.Api from a small data file (stubs/api-data.json). The mail service that sends
 * PINs is this server's console. Membership is a purchase: every account starts as not a member, and
 * only a test's own in-process call (Account.status) makes one a member, expired or revoked.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.community.stub.ApiStubKt [-Dexec.args="PORT DATAFILE"]
 */
package com.community.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ApiStub(port: Int, dataFile: File) {
    class Account(val email: String) {
        var pin: String? = null
        var pinSentAt = 0L
        /** member, not_member, expired or revoked. */
        var status = "not_member"
        var wrongPins = 0
        var lockedUntil = 0L
    }

    class Session(val token: String, val account: Account, val deviceId: String, val platform: String) {
        var lastSeen = System.currentTimeMillis()
        /** Why the session is over, once it is. */
        var ended: String? = null
    }

    val accounts = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val random = SecureRandom()

    /** The newest app version on offer. */
    var versionCode = data.getValue("update").jsonObject.getValue("versionCode").jsonPrimitive.int
    var versionName = data.getValue("update").jsonObject.getValue("versionName").jsonPrimitive.content

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/") { ex ->
            runCatching { handle(ex) }.onFailure { it.printStackTrace(); reply(ex, 500, error("server")) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun list(key: String) = data.getValue(key).jsonArray
    private fun JsonElement.id() = jsonObject.getValue("id").jsonPrimitive.int
    private fun error(reason: String, platform: String? = null) =
        buildJsonObject { put("error", reason); if (platform != null) put("platform", platform) }

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement? = null, bytes: ByteArray? = null) {
        val out = bytes ?: body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", if (bytes != null) "application/vnd.android.package-archive" else "application/json")
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        if (out.isNotEmpty()) ex.responseBody.use { it.write(out) }
    }

    /** Why the request's session is not live, or null when it is. */
    private fun refusal(session: Session?): String? = when {
        session == null -> "no_session"
        session.ended != null -> session.ended
        session.account.status == "expired" -> "pin_expired"
        session.account.status == "revoked" -> "account_revoked"
        else -> null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/")
        val body = ex.requestBody.readBytes().decodeToString()
        val input = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        fun field(name: String) = input[name]?.jsonPrimitive?.content.orEmpty()
        val now = System.currentTimeMillis()
        val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        when (path) {
            "config" -> return reply(ex, 200, data.getValue("config"))
            "update" -> return reply(ex, 200, buildJsonObject {
                put("versionCode", versionCode); put("versionName", versionName); put("url", "api/update/apk")
            })
            "update/apk" -> return reply(ex, 200, bytes = ByteArray(200_000) { (it % 251).toByte() })
            "session/pin" -> {
                val email = field("contact").trim().lowercase()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return reply(ex, 400, error("bad_contact"))
                val account = accounts.getOrPut(email) { Account(email) }
                if (now - account.pinSentAt < 60_000) return reply(ex, 429, error("too_soon"))
                account.pin = "%05d".format(random.nextInt(100_000))
                account.pinSentAt = now
                println("[mail] To $email: your PIN is ${account.pin}")
                return reply(ex, 200)
            }
            "session/start" -> {
                val account = accounts[field("contact").trim().lowercase()]
                if (account != null && account.lockedUntil > now) return reply(ex, 429, error("locked"))
                if (account == null || account.pin == null || account.pin != field("pin")) {
                    if (account != null && ++account.wrongPins >= 5) account.lockedUntil = now + 15 * 60_000
                    return reply(ex, 403, error("invalid_pin"))
                }
                account.wrongPins = 0
                if (account.status != "member") return reply(ex, 403, error(account.status))
                val others = sessions.values.filter { it.account == account && it.ended == null }
                others.firstOrNull { it.deviceId != field("deviceId") && now - it.lastSeen < 60_000 }
                    ?.let { return reply(ex, 409, error("in_use", it.platform)) }
                others.forEach { it.ended = "session_replaced" }
                val token = UUID.randomUUID().toString()
                sessions[token] = Session(token, account, field("deviceId"), field("platform"))
                return reply(ex, 200, buildJsonObject { put("token", token) })
            }
            "session/end" -> {
                if (session == null) return reply(ex, 401, error("no_session"))
                session.ended = "signed_out"
                return reply(ex, 200)
            }
        }
        refusal(session)?.let { return reply(ex, 401, error(it)) }
        session!!.lastSeen = now
        val parts = path.split("/")
        val id = parts.last().toIntOrNull()
        val titles = list("titles")
        val found: JsonElement? = when {
            path == "session/ping" -> return reply(ex, 200)
            path == "home" -> JsonObject(mapOf("channels" to list("channels"), "languages" to list("languages"), "videos" to list("videos")))
            path == "catalog" -> JsonObject(mapOf(
                "titles" to JsonArray(titles.map { t -> JsonObject(t.jsonObject.filterKeys { it != "seasons" && it != "sources" }) }),
                "genres" to list("genres"),
            ))
            parts[0] == "title" -> titles.firstOrNull { it.id() == id }
            parts[0] == "stream" && parts.size == 3 -> {
                val known = when (parts[1]) {
                    "channel" -> list("channels").any { it.id() == id }
                    "video" -> list("videos").any { it.id() == id }
                    "source" -> titles.any { it.id() == id && it.jsonObject["sources"]?.jsonArray?.isNotEmpty() == true }
                    "episode" -> titles.any { t ->
                        t.jsonObject["seasons"]?.jsonArray.orEmpty()
                            .any { s -> s.jsonObject.getValue("episodes").jsonArray.any { it.id() == id } }
                    }
                    else -> false
                }
                if (known) buildJsonObject {
                    put("url", "http://${ex.requestHeaders.getFirst("Host")}/media/${parts[1]}/$id")
                } else null
            }
            else -> null
        }
        if (found == null) reply(ex, 404, error("not_found")) else reply(ex, 200, found)
    }
}

fun main(args: Array<String>) {
    val stub = ApiStub(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/api-data.json"))
    println("API stand-in on http://127.0.0.1:${stub.port}/ (PINs are printed here)")
}
