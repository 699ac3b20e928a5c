// Stand-in for the content backend behind com.melvaria.tbxcore.http.enpoints.unity.TbxPlayer and the external HBO endpoints, serving stubs/backend/catalogue.json and media/.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Answers under /unity-dev/, /unity-cert/ and /unity/ (the three environments of
 * BuildConfig.API_PLACEHOLDER_URLS["UNITY"]); those calls need an Authorization JWT whose payload
 * carries a "profile" claim. /hbo/, /media/, /ads/ and /promo are open.
 */
object ContentBackend {

    data class Seen(val method: String, val uri: String, val status: Int, val body: String)

    private class Session(val token: String, val contentId: String, var lastSeen: Long)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    /** Every request the server answered, in order. */
    val requests: MutableList<Seen> = CopyOnWriteArrayList()

    /** Bodies of the tracking events posted, in order. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    var baseUrl = ""
        private set

    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private lateinit var catalogue: JsonObject
    private lateinit var contents: JsonObject

    // Keyed by "profile/player": one stream per player, a limited number of players per profile.
    private val sessions = HashMap<String, Session>()
    private val bookmarks = HashMap<String, Long>()

    @JvmStatic
    @JvmOverloads
    fun start(port: Int = 18080): String {
        stop()
        baseUrl = "http://127.0.0.1:$port/"
        catalogue = JsonParser.parseString(resource("catalogue.json")!!.toString(Charsets.UTF_8).replace("{base}", baseUrl)).asJsonObject
        contents = catalogue.getAsJsonObject("contents")
        val defaults = catalogue.getAsJsonObject("defaults")
        contents.entrySet().forEach { (id, entry) ->
            val content = entry.asJsonObject.getAsJsonObject("content")
            content.addProperty("id", id)
            defaults.entrySet().forEach { (key, value) -> if (!content.has(key)) content.add(key, value) }
        }
        synchronized(this) { sessions.clear(); bookmarks.clear() }
        requests.clear()
        events.clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool().also { this@ContentBackend.executor = it }
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return baseUrl
    }

    @JvmStatic
    fun stop() {
        server?.stop(0)
        executor?.shutdown()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.path
        val reply = try {
            val unity = Regex("^/unity(?:-dev|-cert)?/(.+)$").find(path)
            when {
                unity != null -> unity(exchange, unity.groupValues[1], body)
                path.startsWith("/media/") -> media(path.removePrefix("/media/"), exchange.requestURI.query)
                path.startsWith("/hbo/") -> hbo(path.removePrefix("/hbo/"), exchange.requestURI.query)
                path == "/ads/vast" -> Reply(HTTP_OK, "<VAST version=\"3.0\"/>".toByteArray(), "application/xml")
                path == "/promo" -> Reply(HTTP_OK, "<html><body>Promotion</body></html>".toByteArray(), "text/html")
                else -> error(HTTP_NOT_FOUND, "NOT_FOUND", "No such path $path")
            }
        } catch (e: Exception) {
            error(HTTP_BAD_REQUEST, "BAD_REQUEST", e.toString())
        }
        requests.add(Seen(exchange.requestMethod, exchange.requestURI.toString(), reply.status, body))
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun unity(exchange: HttpExchange, route: String, body: String): Reply {
        val claims = exchange.requestHeaders.getFirst("Authorization")?.let { jwtClaims(it) }
            ?: return error(HTTP_UNAUTHORIZED, "CP-137", "Missing or unreadable Authorization token")
        val exp = claims.get("exp")?.asLong
        if (exp != null && exp * 1000 < System.currentTimeMillis()) return error(HTTP_UNAUTHORIZED, "CP-037", "Token expired")
        val profile = claims.get("profile")?.asString ?: return error(HTTP_UNAUTHORIZED, "CP-137", "No profile in token")
        val parts = route.split("/")
        val post = exchange.requestMethod == "POST"
        val request = if (post && body.isNotBlank()) JsonParser.parseString(body).asJsonObject else JsonObject()
        if (route == "events" && post) {
            events.add(body)
            return json(JsonObject())
        }
        if (parts.size == 3 && parts[0] == "channels" && parts[2] == "broadcasts" && post) return json(JsonObject().apply {
            add("broadcasts", JsonArray().apply { broadcasts(parts[1]).forEach { add(it) } })
        })
        val entry = contents.getAsJsonObject(parts.getOrNull(1) ?: "")
            ?: return error(HTTP_NOT_FOUND, "NOT_FOUND", "No content ${parts.getOrNull(1)}")
        return when {
            parts.size == 2 && parts[0] == "contents" && !post -> json(entry.get("content"))
            parts.size != 3 || !post -> error(HTTP_NOT_FOUND, "NOT_FOUND", "No such path $route")
            parts[0] == "contents" && parts[2] == "url" -> json(contentUrl(profile, parts[1], entry, request))
            parts[2] == "canplay" && parts[0] in listOf("contents", "concurrence") -> json(concurrence(profile, parts[1], entry, request, "canplay"))
            parts[0] == "concurrence" && parts[2] in listOf("nowplaying", "stop") -> json(concurrence(profile, parts[1], entry, request, parts[2]))
            else -> error(HTTP_NOT_FOUND, "NOT_FOUND", "No such path $route")
        }
    }

    /** The JWT's payload; the signature is not checked. A "JWT " or "Bearer " scheme is dropped. */
    private fun jwtClaims(header: String): JsonObject? = runCatching {
        val payload = header.trim().substringAfterLast(' ').split(".")[1]
        JsonParser.parseString(Base64.getUrlDecoder().decode(payload).toString(Charsets.UTF_8)).asJsonObject
    }.getOrNull()

    private fun contentUrl(profile: String, contentId: String, entry: JsonObject, request: JsonObject) = JsonObject().apply {
        val content = entry.getAsJsonObject("content")
        addProperty("network", request.get("network")?.takeUnless { it.isJsonNull }?.asString ?: content.get("network").asString)
        add("country", catalogue.get("country"))
        add("content", content)
        val position = synchronized(this@ContentBackend) { bookmarks["$profile/$contentId"] } ?: entry.get("bookmark")?.asLong
        add("bookmark", position?.let { JsonObject().apply { addProperty("position", it) } })
        add("entitlements", entry.get("entitlements"))
        add("nextContent", entry.get("next")?.let { contents.getAsJsonObject(it.asString).get("content") })
    }

    /**
     * can-play opens (or takes over) the player's session when the profile's and the content's
     * limits allow; now-playing keeps it alive and stop ends the session its token names (the
     * player's own without a token), both saving the position as the bookmark. A now-playing token
     * that no longer names the player's session is refused; a stop is never refused.
     */
    private fun concurrence(profile: String, contentId: String, entry: JsonObject, request: JsonObject, call: String): JsonObject =
        synchronized(this) {
            val now = System.currentTimeMillis()
            sessions.values.removeIf { now - it.lastSeen > catalogue.get("sessionSeconds").asLong * 1000 }
            val key = "$profile/${request.get("player")?.takeUnless { it.isJsonNull }?.asString}"
            val own = sessions[key]
            val token = request.get("token")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            request.get("position")?.takeUnless { it.isJsonNull }?.let { bookmarks["$profile/$contentId"] = it.asLong }
            val stale = call == "nowplaying" && token.isNotBlank() && own?.token != token
            var success = !stale
            var session: Session? = null
            if (call == "stop") {
                sessions.entries.removeIf { (k, it) -> it.token == token || token.isBlank() && k == key }
            } else if (!stale) {
                val others = sessions.filterKeys { it != key }
                val profileStreams = others.keys.count { it.startsWith("$profile/") }
                val contentStreams = others.values.count { it.contentId == contentId }
                val contentLimit = entry.get("maxStreams")?.asInt ?: Int.MAX_VALUE
                success = profileStreams < catalogue.get("maxStreamsPerProfile").asInt && contentStreams < contentLimit
                if (success) {
                    session = own?.takeIf { it.contentId == contentId } ?: Session(UUID.randomUUID().toString(), contentId, now)
                    session.lastSeen = now
                    sessions[key] = session
                }
            }
            JsonObject().apply { addProperty("success", success); addProperty("token", session?.token) }
        }

    private fun broadcasts(channelId: String) = contents.entrySet().map { it.value.asJsonObject.getAsJsonObject("content") }
        .filter { it.get("contentType").asString == "broadcast" && it.get("channelCode").asString == channelId }
        .map { content ->
            JsonObject().apply {
                listOf("id", "images", "networks", "hasCatchUp").forEach { add(it, content.get(it)) }
                add("liveprogressbar", content.get("live"))
            }
        }

    /** The HBO auth params, and the manifest: the content's DASH with its key id on the video set. */
    private fun hbo(route: String, query: String?): Reply {
        val (kind, contentId) = route.split("/").let { it[0] to it.getOrNull(1) }
        val entry = contents.getAsJsonObject(contentId ?: "")
        val kid = entry?.get("hboKid")?.asString ?: return error(HTTP_NOT_FOUND, "NOT_FOUND", "No HBO content $contentId")
        return when (kind) {
            "auth" -> if (query?.contains("operatorID=") != true || !query.contains("countryID=")) error(HTTP_BAD_REQUEST, "BAD_REQUEST", "operatorID and countryID needed")
                else json(JsonObject().apply {
                    add("authZResponse", JsonObject().apply { addProperty("token", UUID.randomUUID().toString()) })
                    add("playbackCtx", JsonObject().apply {
                        addProperty("licenseURL", "${baseUrl}hbo/license/$contentId")
                        addProperty("manifestURL", "${baseUrl}hbo/manifest/$contentId")
                    })
                })
            "manifest" -> {
                val mpdPath = entry.getAsJsonArray("entitlements")[0].asJsonObject.get("url").asString.removePrefix("${baseUrl}media/")
                val mpd = resource("media/$mpdPath")!!.toString(Charsets.UTF_8)
                    .replaceFirst("<MPD ", "<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\" ")
                    .replace(Regex("(<AdaptationSet [^>]*contentType=\"video\"[^>]*>)"),
                        "$1\n\t\t\t<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"$kid\"/>")
                Reply(HTTP_OK, mpd.toByteArray(), "application/dash+xml")
            }
            else -> error(HTTP_NOT_FOUND, "NOT_FOUND", "No such path hbo/$route")
        }
    }

    /** Media files; an HLS playlist asked for with "?live" loops its segments as a live window. */
    private fun media(path: String, query: String?): Reply {
        val bytes = resource("media/$path") ?: return error(HTTP_NOT_FOUND, "NOT_FOUND", "No media $path")
        val type = when (path.substringAfterLast('.')) {
            "mp4" -> "video/mp4"; "m3u8" -> "application/x-mpegURL"; "ts" -> "video/mp2t"; "mpd" -> "application/dash+xml"
            "m4s" -> "video/iso.segment"; "vtt" -> "text/vtt"; "png" -> "image/png"; else -> "application/octet-stream"
        }
        if (query != "live" || !path.endsWith(".m3u8")) return Reply(HTTP_OK, bytes, type)
        val lines = bytes.toString(Charsets.UTF_8).lines()
        val segments = lines.filter { it.isNotBlank() && !it.startsWith("#") }
        val seconds = lines.first { it.startsWith("#EXT-X-TARGETDURATION:") }.substringAfter(':').toLong()
        val first = System.currentTimeMillis() / 1000 / seconds
        val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            .append("#EXT-X-DISCONTINUITY-SEQUENCE:${first / segments.size}\n")
        for (sequence in first until first + 3) {
            if (sequence != first && sequence % segments.size == 0L) playlist.append("#EXT-X-DISCONTINUITY\n")
            playlist.append("#EXTINF:$seconds.0,\n${segments[(sequence % segments.size).toInt()]}\n")
        }
        return Reply(HTTP_OK, playlist.toString().toByteArray(), type)
    }

    private fun resource(name: String): ByteArray? = ContentBackend::class.java.getResourceAsStream("/backend/$name")?.use { it.readBytes() }

    private fun json(element: JsonElement?) = Reply(HTTP_OK, gson.toJson(element).toByteArray())

    private fun error(status: Int, code: String, message: String) = Reply(status, gson.toJson(mapOf("code" to code, "message" to message)).toByteArray())
}
