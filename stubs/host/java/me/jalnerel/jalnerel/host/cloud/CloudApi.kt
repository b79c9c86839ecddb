// Host-side stand-in for the app's cloud (see CloudServer): the requests the app makes, answered from what the
// server stored in memory, and the stored state itself (one JSON tree, so it can be dumped for tests).
package me.jalnerel.jalnerel.host.cloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import me.jalnerel.jalnerel.host.cloud.CloudServer.CAMPAIGN
import me.jalnerel.jalnerel.host.cloud.CloudServer.CLOUD
import me.jalnerel.jalnerel.host.cloud.CloudServer.COLLECTOR
import me.jalnerel.jalnerel.host.cloud.CloudServer.FACEBOOK_GRAPH
import me.jalnerel.jalnerel.host.cloud.CloudServer.FIRMWARE
import me.jalnerel.jalnerel.host.cloud.CloudServer.FIRMWARE_CN
import me.jalnerel.jalnerel.host.cloud.CloudServer.SITE

/**
 * Answers HTTP requests for several hosts (the app's cloud, a firmware server, a campaign server,
 * a Parse collector, Facebook's Graph and a site callback) from one in-memory JSON tree under
 * root. handle reads the exchange, splits the path into segments and decodes the query and JSON
 * body, then holds the object's lock while route picks the endpoint by host, method and segments;
 * each request is logged under "requests", keeping only the last 500. feed adds test data to that
 * same tree, state dumps it and reset empties it. Errors thrown as CloudFail become a {code,
 * message} body with their status, malformed JSON gives 400 and any other exception gives 500.
 * Accounts, tokens, devices, home-sync records and networks are all keyed objects in root, created
 * on first access by o() and a().
 */
internal class CloudApi {
    private class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())
    private class Req(val method: String, val host: String, val seg: List<String>, val query: Map<String, List<String>>,
                      val body: JsonElement?, val headers: Headers) {
        fun obj(): JsonObject = body?.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, 400001, "A JSON object body is required")
        fun q(name: String) = query[name]?.firstOrNull()
        fun int(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var root = JsonObject()

    @Synchronized fun reset() { root = JsonObject() }

    @Synchronized fun state(): String = gson.toJson(root)

    /**
     * device: {_id, private_ipv4, private_ipv6, model, ssid, bssid} a device reports for cloud discovery;
     * backup: {serial, time?} a device's cloud backup (time in seconds, default now);
     * firmware: {model, version, files:{app|stack|fw…: base64}, update_interval?, device_type?} a release;
     * effect: an effect as listed by Discover (effect_name, effect_type, tags, featured…) with its "payload" animation;
     * playlist: a playlist as Playlist(JsonObject) reads it; tags: {category, tags:[…], translations:{lang:[…]}};
     * layout: {id, orientation, version, layout, model, shopify_discount_code, name}; f1: {deviceID, f1:[…]} a device's
     * pairing fragments, added to its home-sync records; config: {token_lifetime, country, blocked_words:[…]};
     * campaign: an ad {type: startup|dashboard, imageUrl, url, endDate (epoch s), maxCount} or an array of them.
     */
    @Synchronized fun feed(kind: String, json: String): String {
        if (kind == "campaign") return JsonParser.parseString(json).also { e ->
            root.a("campaign").apply { if (e.isJsonArray) addAll(e.asJsonArray) else add(e) } }.let { gson.toJson(it) }
        val o = JsonParser.parseString(json).asJsonObject
        when (kind) {
            "device" -> replace(root.a("discovered"), o, "_id")
            "backup" -> root.o("backups").addProperty(o.s("serial") ?: error("serial"), o.l("time") ?: now())
            "firmware" -> {
                val model = o.s("model") ?: error("model")
                if (!newer(root.o("firmware").ob(model)?.s("version"), o.s("version"))) root.o("firmware").add(model, o)
            }
            "effect", "playlist" -> {
                if (o.s("uuid") == null) o.addProperty("uuid", UUID.randomUUID().toString())
                if (kind == "effect" && o.s("key") == null) o.addProperty("key", UUID.randomUUID().toString())
                if (o.l("downloads") == null) o.addProperty("downloads", 0)
                if (o.s("created_at") == null) o.addProperty("created_at", iso(now()))
                replace(root.a(kind + "s"), o, "uuid")
            }
            "tags" -> replace(root.a("tags"), o, "category")
            "layout" -> root.o("layouts").add(o.s("id") ?: error("id"), o)
            "f1" -> root.o("f1").add(o.s("deviceID") ?: error("deviceID"), o.get("f1"))
            "config" -> o.entrySet().forEach { (k, v) -> root.o("config").add(k, v) }
            // facebook: {access_token, id, email, name} a Facebook user signed in on the Facebook app, with the token it issued
            "facebook" -> root.o("facebook").add(o.s("access_token") ?: error("access_token"), o)
            // a device record another phone of the account (its e-mail) synced, in the account's first home unless homeID says
            "homesync" -> {
                val sync = root.o("homesync").o(byEmail(o.remove("email")?.asString)?.s("id") ?: error("email"))
                // or {email, kind, record}: a record of that kind (a home, a device…) as that phone posted it
                o.ob("record")?.let { r -> sync.o(o.s("kind") ?: error("kind")).add(r.s("cloudID") ?: error("cloudID"), obj("record" to r, "changed" to now())); return gson.toJson(o) }
                if (o.s("homeID") == null) o.addProperty("homeID", sync.o("home").entrySet().firstOrNull()?.key ?: error("no home"))
                val id = o.s("cloudID") ?: UUID.randomUUID().toString().also { o.addProperty("cloudID", it) }
                sync.o("device").add(id, obj("record" to o, "changed" to now()))
            }
            else -> throw IllegalArgumentException("unknown kind $kind")
        }
        return gson.toJson(o)
    }

    fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(Locale.ROOT)
            var path = ex.requestURI.path
            if (host == CLOUD) path = path.removePrefix("/api")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .groupBy({ dec(it.substringBefore('=')) }, { dec(it.substringAfter('=', "")) })
            val body = if (raw.isEmpty()) null else JsonParser.parseString(String(raw, Charsets.UTF_8))
            val req = Req(ex.requestMethod, host, path.trim('/').split('/'), query, body, ex.requestHeaders)
            synchronized(this) {
                val sent = body?.deepCopy()
                val r = try { route(req) } catch (f: CloudFail) { Reply(f.status, f.body) }
                root.a("requests").apply {
                    add(obj("method" to req.method, "host" to host, "path" to ex.requestURI.toString(), "status" to r.status, "body" to sent))
                    while (size() > 500) remove(0)
                }
                r
            }
        } catch (e: JsonParseException) {
            Reply(400, err(400000, "Malformed JSON"))
        } catch (e: Exception) {
            Reply(500, err(500000, "INTERNAL ERROR $e"))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val bytes = when (val b = reply.body) {
            null -> null
            is ByteArray -> b
            is JsonElement -> gson.toJson(b).toByteArray().also { ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8") }
            else -> b.toString().toByteArray()
        }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", "${bytes?.size ?: 0}")
            ex.sendResponseHeaders(reply.status, -1)
        } else if (bytes == null || reply.status == 204) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun route(q: Req): Reply {
        val s = q.seg
        fun at(method: String, vararg parts: String) = (q.method == method || method == "GET" && q.method == "HEAD") &&
            s.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == s[it] }
        return when (q.host) {
            CLOUD -> when {
                at("POST", "v1", "users", "local", "create") -> Reply(200, signUp(q.obj()))
                at("POST", "v1", "users", "local", "login") -> Reply(200, logIn(q.obj()))
                at("POST", "v1", "users", "*", "auth") -> Reply(200, social(s[2], q.obj()))
                at("POST", "v1", "users", "local", "edit") -> Reply(200, edit(q))
                at("POST", "v1", "users", "local", "edit", "email") -> { editEmail(q); Reply(200) }
                at("POST", "v1", "users", "local", "forgot") -> { forgot(q.obj()); Reply(200) }
                at("GET", "v1", "user", "profile") -> auth(q).let { (acc, token) -> Reply(200, userReply(acc, token)) }
                at("GET", "v1", "users", "token", "refresh", "*") -> Reply(200, refresh(s[4]))
                at("POST", "v1", "user", "devices", "new") -> { userDevice(q, true); Reply(200) }
                at("POST", "v1", "user", "devices", "delete") -> { userDevice(q, false); Reply(200) }
                at("GET", "v2", "user", "devices") -> Reply(200, provisionedDevices(q))
                at("GET", "v1", "devices", "discover") -> Reply(200, root.a("discovered").deepCopy())
                at("POST", "v2", "recency") -> Reply(200, recency(q))
                s.size == 4 && s[0] == "v2" && s[1] == "homesync" && q.method in setOf("GET", "POST") -> Reply(200, homesync(q))
                at("POST", "v1", "effects", "search") -> Reply(200, search(q.obj(), root.a("effects").objs(), ::effectMatches))
                at("POST", "v2", "playlist", "discover") -> Reply(200, search(q.obj(), root.a("playlists").objs(), ::playlistMatches))
                at("GET", "v2", "items", "getFeatured") -> q.query["segment"].orEmpty().let { segments ->
                    val items = (if ("scenes" in segments) root.a("effects").objs() else emptyList()) +
                        (if ("playlists" in segments) root.a("playlists").objs() else emptyList())
                    Reply(200, page(items.filter { it.b("featured") }, q.int("page", 1), q.int("items", 10), q.q("query"),
                        q.query["tags"].orEmpty(), q.q("sort")))
                }
                at("GET", "v1", "effects", "download", "*") ->
                    Reply(200, root.a("effects").objs().firstOrNull { it.s("key") == s[3] }?.get("payload") ?: fail(404, 404010, "No such effect"))
                at("PUT", "v1", "effects", "save", "*") -> { countDownload(root.a("effects"), s[3]); Reply(200) }
                at("GET", "v2", "playlist", "download", "*") ->
                    Reply(200, root.a("playlists").objs().firstOrNull { it.s("uuid") == s[3] || it.s("key") == s[3] } ?: fail(404, 404011, "No such playlist"))
                at("GET", "v2", "playlist", "userdownloaded", "*") -> { countDownload(root.a("playlists"), s[3]); Reply(200) }
                at("POST", "v1", "effects", "upload") -> { upload(q); Reply(200) }
                at("GET", "v1", "effects", "tagstranslated") -> Reply(200, tags(q.q("language")))
                at("GET", "v2", "plugins", "*", "*") -> Reply(200, plugins(s[2], s[3]))
                at("POST", "v2", "essentials", "isUsingThread") -> Reply(200, usingThread(q))
                at("POST", "v2", "provision", "request") -> Reply(200, provisionRequest(q))
                at("POST", "v2", "provision", "response") -> Reply(200, provisionResponse(q))
                at("POST", "v2", "provision", "subdevices") -> Reply(200, subdevices(q))
                at("POST", "v2", "unprovision") -> Reply(200, unprovision(q))
                at("GET", "v2", "eero", "account") -> Reply(200, obj("networks" to JsonArray().apply {
                    eeroNetworks(auth(q).first).forEach { add(obj("id" to it.l("id"))) }
                }))
                at("POST", "v2", "getPartnerAuthURL") -> Reply(200, partnerUrl(q))
                at("GET", "v2", "partner", "authorize") -> partnerAuthorize(q)
                at("POST", "v2", "eero", "setNetworkSettings") -> Reply(200, eeroNetwork(q).apply {
                    q.obj().ob("requestBody")?.get("enabled")?.let { add("enabled", it) }
                }.info())
                at("POST", "v2", "eero", "threadnetworkinfo") -> Reply(200, eeroNetwork(q).info())
                at("GET", "v2", "eero", "disconnect") -> {
                    eeroNetworks(auth(q).first).forEach { root.o("eero_networks").remove(it.s("id")) }
                    Reply(204)
                }
                at("GET", "v2", "layouts", "*") -> Reply(200, root.o("layouts").ob(s[2]) ?: fail(404, 404012, "No such layout"))
                else -> fail(404, 404000, "Not found")
            }
            COLLECTOR -> when {
                at("POST", "parse", "classes", "androidReliability") -> reliability(q)
                else -> fail(404, 404000, "Not found")
            }
            FIRMWARE, FIRMWARE_CN -> when {
                at("POST", "download", "remote") -> Reply(200, firmware(q, true))
                at("POST", "smartdownload") -> Reply(200, firmware(q, false))
                at("GET", "geotime") ->
                    Reply(200, obj("country_code" to if (q.host == FIRMWARE_CN) "CN" else root.o("config").s("country") ?: "US"))
                at("GET", "files", "*", "*", "*") -> {
                    val release = root.o("firmware").ob(s[1])?.takeIf { it.s("version") == s[2] }
                    val data = release?.ob("files")?.s(s[3]) ?: fail(404, 404013, "No such file")
                    Reply(200, Base64.getDecoder().decode(data), mapOf("Content-Type" to "application/octet-stream"))
                }
                else -> fail(404, 404000, "Not found")
            }
            // the campaign server: the ads fed, and their images (https://api.example/campaign/NAME.png) as plain placeholders
            CAMPAIGN -> when {
                at("GET", "campaign") -> Reply(200, root.a("campaign").deepCopy())
                at("GET", "campaign", "*") && root.a("campaign").objs().any { it.s("imageUrl") == "https://$CAMPAIGN/campaign/${s[1]}" } ->
                    Reply(200, placeholder(s[1]), mapOf("Content-Type" to "image/png"))
                else -> fail(404, 404000, "Not found")
            }
            // Facebook's Graph: who the token's user is (of id, name and email, the fields asked), else Graph's own errors
            FACEBOOK_GRAPH -> {
                val user = root.o("facebook").ob(q.q("access_token").orEmpty())
                // Any field asked other than id, name and email is dropped without a word, whereas
                // Facebook's Graph answers an error (code 100) for a field the node does not have.
                val fields = q.q("fields")?.split(',')?.map { it.trim() } ?: listOf("id", "name")
                when {
                    !at("GET", "*", "me") -> Reply(400, graphError(100, "GraphMethodException", "Unsupported ${q.method} request."))
                    user == null -> Reply(400, graphError(190, "OAuthException", "Invalid OAuth access token."))
                    else -> Reply(200, obj(*listOf("id", "name", "email").filter { it in fields }.map { it to user.s(it) }.toTypedArray()))
                }
            }
            SITE -> if (at("GET", "oauth2", "callback", "*")) Reply(200, "<html><body>Linked</body></html>", mapOf("Content-Type" to "text/html"))
                    else fail(404, 404000, "Not found")
            else -> fail(404, 404000, "Unknown host ${q.host}")
        }
    }

    private fun accounts() = root.o("accounts")
    private fun byEmail(email: String?) = accounts().objs().firstOrNull { email != null && it.s("email").equals(email, true) }
    private fun byDisplayName(name: String, except: JsonObject? = null) =
        accounts().objs().firstOrNull { it !== except && it.o("user_profile").s("display_name").equals(name, true) }

    private fun newAccount(email: String?, provider: String, providerId: String?, first: String?, last: String?, display: String?): JsonObject {
        val acc = obj("id" to hex(12), "email" to email, "provider" to provider, "provider_id" to providerId,
            "created_at" to now(), "updated_at" to now(),
            "user_profile" to obj("id" to hex(12), "first_name" to first, "last_name" to last, "display_name" to display,
                "user_name" to (display ?: email?.substringBefore('@'))))
        accounts().add(acc.s("id"), acc)
        return acc
    }

    private fun signUp(p: JsonObject): JsonObject {
        val email = p.s("email")?.trim()
        if (email == null || !email.contains('@')) fail(422, 422002, "Invalid email")
        val password = p.s("password")
        if (password.isNullOrEmpty()) fail(422, 422005, "Password is required")
        if (byEmail(email) != null) fail(409, 409001, "User already exists")
        val display = p.s("display_name")
        if (display != null && byDisplayName(display) != null) fail(409, 409002, "Display name is taken")
        val acc = newAccount(email, "local", null, p.s("first_name"), p.s("last_name"), display)
        acc.addProperty("password", hash(password))
        return userReply(acc, issue(acc))
    }

    private fun logIn(p: JsonObject): JsonObject {
        val name = p.s("username")
        val acc = accounts().objs().firstOrNull {
            it.s("provider") == "local" && (it.s("email").equals(name, true) || it.o("user_profile").s("user_name") == name)
        }
        if (acc == null || acc.s("password") != hash(p.s("password") ?: "")) fail(401, 401001, "Invalid username or password")
        return userReply(acc, issue(acc))
    }

    /** facebook: facebook_id + access_token; google: access_token = ID token (claims read, not verified); wechat: code. */
    private fun social(provider: String, p: JsonObject): JsonObject {
        val token = p.s("access_token") ?: fail(401, 401004, "Missing access token")
        var claims: JsonObject? = null
        val id = when (provider) {
            // the user Facebook's Graph knows by the token, if it is theirs
            "facebook" -> (p.s("facebook_id") ?: fail(422, 422006, "Missing facebook_id"))
                .also { id -> claims = root.o("facebook").ob(token)?.takeIf { it.s("id") == id } }
            "google" -> {
                claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).asJsonObject }.getOrNull()
                claims?.s("sub") ?: token
            }
            "wechat" -> token
            else -> fail(404, 404000, "Not found")
        }
        val acc = accounts().objs().firstOrNull { it.s("provider") == provider && it.s("provider_id") == id }
            ?: newAccount(claims?.s("email"), provider, id, claims?.s("given_name"), claims?.s("family_name"), claims?.s("name"))
        return userReply(acc, issue(acc))
    }

    private fun edit(q: Req): JsonObject {
        val (acc, token) = auth(q)
        val p = q.obj()
        val profile = acc.o("user_profile")
        p.s("password")?.let { password ->
            if (acc.s("provider") != "local") fail(403, 403001, "The account is managed by ${acc.s("provider")}")
            if (acc.s("password") != hash(p.s("old_password") ?: "")) fail(401, 401005, "Incorrect old password")
            if (password.isEmpty()) fail(422, 422004, "Invalid new password")
            acc.addProperty("password", hash(password))
        }
        p.s("display_name")?.let {
            if (byDisplayName(it, acc) != null) fail(409, 409002, "Display name is taken")
            profile.addProperty("display_name", it)
            profile.addProperty("user_name", it)
        }
        p.s("first_name")?.let { profile.addProperty("first_name", it) }
        p.s("last_name")?.let { profile.addProperty("last_name", it) }
        acc.addProperty("updated_at", now())
        return userReply(acc, token)
    }

    private fun editEmail(q: Req) {
        val (acc, _) = auth(q)
        val email = q.obj().s("email")?.trim()
        if (email == null || !email.contains('@')) fail(422, 422002, "Invalid email")
        if (byEmail(email)?.let { it !== acc } == true) fail(422, 422011, "Email is taken")
        acc.addProperty("email", email)
        acc.addProperty("updated_at", now())
    }

    private fun forgot(p: JsonObject) {
        val acc = byEmail(p.s("email"))?.takeIf { it.s("provider") == "local" } ?: fail(404, 404002, "No account with this email")
        root.a("password_resets").add(obj("user" to acc.s("id"), "email" to acc.s("email"), "time" to now()))
    }

    /** The User the app parses (also read flat by the profile call: email, first_name, last_name, display_name). */
    private fun userReply(acc: JsonObject, token: JsonObject): JsonObject {
        val profile = acc.o("user_profile")
        return obj("id" to acc.s("id"), "access_token" to token.s("token"), "refresh_token" to token.s("refresh"),
            "token_type" to "Bearer", "expires_in" to (token.l("issued")!! + token.l("expires_in")!! - now()).coerceAtLeast(0),
            "email" to acc.s("email"), "user_name" to profile.s("user_name"),
            "created_at" to iso(acc.l("created_at")!!), "updated_at" to iso(acc.l("updated_at")!!),
            "user_profile" to profile.deepCopy(),
            "first_name" to (profile.s("first_name") ?: ""), "last_name" to (profile.s("last_name") ?: ""),
            "display_name" to (profile.s("display_name") ?: ""))
    }

    private fun issue(acc: JsonObject, refresh: String = hex(32)): JsonObject {
        val token = obj("token" to hex(32), "user" to acc.s("id"), "refresh" to refresh, "issued" to now(),
            "expires_in" to (root.o("config").l("token_lifetime") ?: 3600L))
        root.o("tokens").add(token.s("token"), token)
        root.o("refresh_tokens").addProperty(refresh, acc.s("id"))
        return token
    }

    private fun refresh(refreshToken: String): JsonObject {
        val user = root.o("refresh_tokens").s(refreshToken) ?: fail(401, 401006, "Invalid refresh token")
        val token = issue(accounts().ob(user) ?: fail(401, 401006, "Invalid refresh token"), refreshToken)
        return obj("access_token" to token.s("token"), "token_type" to "Bearer", "expires_in" to token.l("expires_in"))
    }

    /** The account and token named by "Authorization: <type> <token>". */
    private fun auth(q: Req): Pair<JsonObject, JsonObject> {
        val token = q.headers.getFirst("Authorization")?.trim()?.substringAfterLast(' ')
            ?.let { root.o("tokens").ob(it) } ?: fail(401, 401002, "Invalid token")
        if (now() >= token.l("issued")!! + token.l("expires_in")!!) fail(401, 401003, "Token expired")
        return (accounts().ob(token.s("user")!!) ?: fail(401, 401002, "Invalid token")) to token
    }

    private fun userDevice(q: Req, add: Boolean) {
        val user = auth(q).first.s("id")
        val p = q.obj()
        val serial = p.s("serial") ?: fail(422, 422007, "Missing serial")
        val devices = root.o("user_devices")
        val current = devices.ob(serial)
        if (add) {
            if (current != null) fail(409, 409003, "Device already added")
            devices.add(serial, obj("serial" to serial, "npk" to p.s("npk"), "user" to user, "time" to now()))
        } else {
            if (current?.s("user") != user) fail(404, 404003, "No such device")
            devices.remove(serial)
        }
    }

    private fun provisionedDevices(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        val ids = root.o("user_devices").objs().filter { it.s("user") == user }.map { it.s("serial") } +
            root.o("provisioned").entrySet().filter { it.value.asJsonObject.s("user") == user }.map { it.key }
        return obj("devices" to ids)
    }

    private fun recency(q: Req): JsonObject {
        auth(q)
        return JsonObject().apply {
            q.obj().strings("serials").forEach { serial -> root.o("backups").l(serial)?.let { addProperty(serial, it) } }
        }
    }

    /**
     * /v2/homesync/{home|room|device|threadNetwork|actionSet}/{timestamp}: records of the account keyed by cloudID
     * (given to new ones); POST merges the list (a stored copy with a later updated_at wins); both answer the records
     * changed since timestamp (seconds) plus those posted. An account with no home at all gets 404 for GET home.
     */
    private fun homesync(q: Req): JsonArray {
        val user = auth(q).first.s("id")!!
        val kind = q.seg[2]
        if (kind !in setOf("home", "room", "device", "threadNetwork", "actionSet")) fail(404, 404000, "Not found")
        val since = q.seg[3].toLongOrNull() ?: fail(400, 400002, "Bad timestamp")
        val store = root.o("homesync").o(user).o(kind)
        val posted = mutableSetOf<String>()
        if (q.method == "POST") {
            for (e in q.body?.takeIf { it.isJsonArray }?.asJsonArray ?: fail(400, 400003, "A JSON array body is required")) {
                val record = e.asJsonObject
                val id = record.s("cloudID") ?: UUID.randomUUID().toString()
                posted += id
                val stored = store.ob(id)?.ob("record")
                if (stored != null && (stored.l("updated_at") ?: 0) > (record.l("updated_at") ?: 0)) continue
                record.addProperty("cloudID", id)
                store.add(id, obj("record" to record, "changed" to now()))
            }
        } else if (kind == "home" && store.size() == 0) {
            fail(404, 404004, "No homes")
        }
        return JsonArray().apply {
            store.entrySet().filter { it.key in posted || (it.value.asJsonObject.l("changed") ?: 0) >= since }.forEach {
                val record = it.value.asJsonObject.ob("record")!!.deepCopy()
                if (kind == "device" && record.get("f1") == null) record.s("deviceID")?.let { d -> root.o("f1").get(d) }?.let { f1 -> record.add("f1", f1) }
                add(record)
            }
        }
    }

    private fun effectMatches(e: JsonObject, p: JsonObject): Boolean {
        val type = e.s("effect_type")
        val interactive = type == "interactive" || "interactive" in e.strings("effect_features")
        if (p.s("interactive") != null && !interactive) return false
        val wanted = p.s("nonInteractive")
        if (wanted != null && wanted != "none" && (type != wanted || interactive)) return false
        val colorTypes = p.strings("colorTypes")
        if (colorTypes.isNotEmpty() && e.s("color_type") != null && e.s("color_type") !in colorTypes) return false
        return p.s("filter") !in setOf("plugin", "new_aurora_modes") || e.ob("payload")?.s("animType") == "plugin"
    }

    private fun playlistMatches(pl: JsonObject, p: JsonObject): Boolean = when {
        p.s("interactive") != null -> pl.b("hasInteractive")
        p.s("nonInteractive") == "color" -> pl.b("hasColor")
        p.s("nonInteractive") == "music" -> pl.b("hasRythmn")
        else -> true
    }

    private fun search(p: JsonObject, items: List<JsonObject>, matches: (JsonObject, JsonObject) -> Boolean) =
        page(items.filter { matches(it, p) }, p.l("page")?.toInt() ?: 1, p.l("effectSize")?.toInt() ?: 10, p.s("query"), p.strings("tags"), p.s("sort"))

    /** {data: the page (1-based) of items matching the text and all the tags, in the sort asked, items: match count}. */
    private fun page(items: List<JsonObject>, page: Int, size: Int, query: String?, tags: List<String>, sort: String?): JsonObject {
        var found = items.filter { item ->
            (query.isNullOrBlank() || listOf("effect_name", "effect_description", "playlist_name", "description")
                .any { item.s(it)?.contains(query, true) == true } || item.strings("tags").any { it.contains(query, true) }) &&
                item.strings("tags").containsAll(tags)
        }
        if (sort == "top") found = found.sortedByDescending { it.l("downloads") ?: 0 }
        if (sort == "recent") found = found.sortedByDescending { it.s("created_at") ?: it.s("updated_at") ?: "" }
        val n = size.coerceAtLeast(1)
        return obj("data" to JsonArray().apply {
            found.drop((page.coerceAtLeast(1) - 1) * n).take(n).forEach { add(it.deepCopy().apply { remove("payload") }) }
        }, "items" to found.size)
    }

    private fun countDownload(list: JsonArray, uuid: String) {
        val item = list.objs().firstOrNull { it.s("uuid") == uuid } ?: fail(404, 404010, "Not found")
        item.addProperty("downloads", (item.l("downloads") ?: 0) + 1)
    }

    /** {metadata:{name, description, type, tags}, payload: animation} from the signed-in account. */
    private fun upload(q: Req) {
        val acc = auth(q).first
        val p = q.obj()
        val meta = p.ob("metadata") ?: fail(422, 422008, "Missing metadata")
        val payload = p.ob("payload") ?: fail(422, 422009, "Missing payload")
        val name = meta.s("name")
        if (name.isNullOrBlank()) fail(422, 422001, "Name is required")
        val text = "$name ${meta.s("description").orEmpty()}"
        if (root.o("config").strings("blocked_words").any { text.contains(it, true) }) fail(422, 422010, "Invalid words")
        val profile = acc.o("user_profile")
        root.a("effects").add(obj("uuid" to UUID.randomUUID().toString(), "key" to UUID.randomUUID().toString(),
            "effect_name" to name, "effect_description" to meta.s("description"), "effect_type" to meta.s("type"),
            "color_type" to (payload.s("colorType") ?: "HSB"), "effect_features" to listOfNotNull(meta.s("type")),
            "tags" to meta.strings("tags"), "downloads" to 0, "featured" to false, "palette" to payload.get("palette"),
            "creator" to obj("id" to profile.s("id"), "user_name" to profile.s("user_name"), "display_name" to profile.s("display_name")),
            "created_at" to iso(now()), "updated_at" to iso(now()), "payload" to payload))
    }

    private fun tags(language: String?): JsonObject = obj("data" to JsonArray().apply {
        root.a("tags").objs().forEach { c ->
            val localized = c.ob("translations")?.let { it.get(language ?: "") ?: it.get(language?.substringBefore('-') ?: "") }
            add(obj("category" to c.s("category"), "tags" to c.get("tags"), "localized_tags" to (localized ?: c.get("tags"))))
        }
    })

    /** Plugin effects that fit the model ("models" if given) and firmware ("min_firmware" if given). */
    private fun plugins(model: String, firmware: String) = JsonArray().apply {
        root.a("effects").objs().filter {
            it.ob("payload")?.s("animType") == "plugin" && (it.get("models") == null || model in it.strings("models")) &&
                !newer(it.s("min_firmware"), firmware)
        }.forEach {
            val payload = it.ob("payload")!!
            add(obj("created_at" to it.s("created_at"), "plugin_uuid" to payload.s("pluginUuid"), "plugin_type" to payload.s("pluginType"),
                "features" to it.strings("effect_features"), "name" to it.s("effect_name"),
                "effect_creator" to it.ob("creator")?.s("display_name"), "effect_id" to it.s("key"), "description" to it.s("effect_description")))
        }
    }

    private fun usingThread(q: Req): JsonObject {
        val user = auth(q).first.s("id")!!
        val using = q.obj().b("isUsingThread")
        root.o("thread_usage").addProperty(user, using)
        return obj("isUsingThread" to using)
    }

    /** A challenge "prefix:pin" (hex) per device, except devices provisioned by another account, listed as rejected. */
    private fun provisionRequest(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        val reply = JsonObject()
        val rejected = JsonArray()
        q.obj().strings("devices").forEach { eui ->
            val owner = root.o("provisioned").ob(eui)?.s("user")
            if (owner != null && owner != user) rejected.add(eui) else {
                val challenge = hex(4) + ":" + hex(8)
                root.o("challenges").add(eui, obj("user" to user, "challenge" to challenge, "time" to now()))
                reply.addProperty(eui, challenge)
            }
        }
        reply.add("rejected", rejected)
        return reply
    }

    /** Accepts each device that answers (hex) a challenge this account was given; the device's secret isn't known here. */
    private fun provisionResponse(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        val p = q.obj()
        val accepted = JsonArray()
        p.entrySet().filter { it.key != "gateway_ids" && it.value.isJsonObject }.forEach { (eui, value) ->
            val challenge = root.o("challenges").ob(eui)
            val answer = value.asJsonObject.s("response")
            if (challenge != null && challenge.s("user") == user && answer != null && answer.matches(Regex("[0-9a-fA-F]+"))) {
                root.o("challenges").remove(eui)
                root.o("provisioned").add(eui, obj("user" to user, "challenge" to challenge.s("challenge"), "response" to answer,
                    "auth_token" to value.asJsonObject.s("auth_token"), "gateways" to p.strings("gateway_ids")))
                accepted.add(eui)
            }
        }
        return obj("accepted" to accepted)
    }

    private fun subdevices(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        val p = q.obj()
        val gateway = p.s("gateway_id") ?: fail(422, 422012, "Missing gateway_id")
        return obj("accepted" to p.strings("devices").filter { eui ->
            val record = root.o("provisioned").ob(eui)?.takeIf { it.s("user") == user }
            record?.a("gateways")?.apply { if (none { it.asString == gateway }) add(gateway) }
            record != null
        })
    }

    private fun unprovision(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        return obj("devices" to q.obj().strings("devices").filter { eui ->
            (root.o("provisioned").ob(eui)?.s("user") == user).also { if (it) root.o("provisioned").remove(eui) }
        })
    }

    private fun eeroNetworks(acc: JsonObject) = root.o("eero_networks").objs().filter { it.s("user") == acc.s("id") }

    private fun eeroNetwork(q: Req): JsonObject {
        val acc = auth(q).first
        val id = q.obj().l("networkId") ?: fail(422, 422013, "Missing networkId")
        return eeroNetworks(acc).firstOrNull { it.l("id") == id } ?: fail(404, 404005, "No such network")
    }

    private fun JsonObject.info() = deepCopy().apply { remove("user") }

    /** A one-time link that, once opened, joins a new partner network to the account and goes to the app's callback. */
    private fun partnerUrl(q: Req): JsonObject {
        val user = auth(q).first.s("id")
        val appId = q.obj().s("appId") ?: fail(422, 422014, "Missing appId")
        val state = hex(16)
        root.o("partner_links").add(state, obj("user" to user, "appId" to appId))
        return obj("url" to "https://$CLOUD/api/v2/partner/authorize?state=$state")
    }

    private fun partnerAuthorize(q: Req): Reply {
        val state = q.q("state").orEmpty()
        val link = root.o("partner_links").ob(state) ?: fail(404, 404006, "Unknown or used link")
        root.o("partner_links").remove(state)
        val id = generateSequence { 10000 + random.nextInt(90000) }.first { root.o("eero_networks").get("$it") == null }
        root.o("eero_networks").add("$id", obj("id" to id, "user" to link.s("user"), "url" to "https://$CLOUD/api/v2/eero/network/$id",
            "enabled" to false, "name" to "eero-thread", "xpan_id" to hex(8), "pan_id" to hex(2), "channel" to 11 + random.nextInt(16),
            "master_key" to hex(16), "commissioning_credential" to hex(16)))
        return Reply(302, null, mapOf("Location" to "https://$SITE/oauth2/callback/${link.s("appId")}?code=1"))
    }

    private fun reliability(q: Req): Reply {
        val app = q.headers.getFirst("X-Parse-Application-Id")
        // Any non-empty application id and REST key are accepted here, while a Parse Server
        // compares both with the keys it was configured with and refuses others.
        if (app.isNullOrEmpty() || q.headers.getFirst("X-Parse-REST-API-Key").isNullOrEmpty()) throw CloudFail(401, obj("error" to "unauthorized"))
        val entry = obj("objectId" to hex(5), "createdAt" to iso(now()))
        root.a("reliability").add(entry.deepCopy().apply { addProperty("application_id", app); add("data", q.obj()) })
        return Reply(201, entry, mapOf("Location" to "https://$COLLECTOR/parse/classes/androidReliability/${entry.s("objectId")}"))
    }

    /** From the model and firmware sent and the newest release fed for that model (remote: app/stack files; others: one file,
     *  named also when it is not newer). */
    private fun firmware(q: Req, remote: Boolean): JsonObject {
        val p = q.obj()
        val model = p.s("model").orEmpty()
        val current = p.s("firmware")
        val release = root.o("firmware").ob(model)
        // a light's answer always names the release's file (the app reads its size from it): no release, no answer
        if (!remote && release == null) fail(404, 404013, "No firmware for $model")
        val available = release != null && (newer(release.s("version"), current) || remote && p.b("recovery"))
        val files = release?.ob("files")?.keySet().orEmpty()
        fun url(name: String) = "https://${q.host}/files/$model/${release!!.s("version")}/$name"
        val reply = obj("current_firmware_ver" to current, "new_firmware_ver" to (if (available) release!!.s("version") else current),
            "update_status" to if (!available) "none" else if (remote && p.b("recovery")) "recovery" else "available")
        if (available && remote) {
            if ("stack" in files) reply.addProperty("stack_file", url("stack"))
            if ("app" in files) reply.addProperty("app_file", url("app"))
        } else if (!remote) {
            files.firstOrNull()?.let { reply.addProperty("fw_location", url(it)) }
            reply.addProperty("update_interval", release?.l("update_interval") ?: 0)
            reply.addProperty("device_type", release?.s("device_type") ?: model)
        }
        return reply
    }

    /** a portrait PNG of one colour (of the name) */
    private fun placeholder(name: String): ByteArray {
        val image = java.awt.image.BufferedImage(180, 320, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, name.hashCode() or 0x404040)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun iso(seconds: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(seconds * 1000))

    /** a newer than b, comparing dotted numbers (a null b counts as oldest, a null a as never newer). */
    private fun newer(a: String?, b: String?): Boolean {
        val x = a?.split('.', '-')?.map { it.toIntOrNull() ?: 0 } ?: return false
        val y = b?.split('.', '-')?.map { it.toIntOrNull() ?: 0 } ?: return true
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private fun replace(list: JsonArray, item: JsonObject, key: String) {
        list.objs().indexOfFirst { it.s(key) != null && it.s(key) == item.s(key) }.let { if (it >= 0) list.set(it, item) else list.add(item) }
    }
}

private class CloudFail(val status: Int, val body: JsonElement) : Exception()

private fun fail(status: Int, code: Int, message: String): Nothing = throw CloudFail(status, err(code, message))
private fun err(code: Int, message: String) = obj("code" to code, "message" to message)
private fun graphError(code: Int, type: String, message: String) = obj("error" to obj("message" to message, "type" to type, "code" to code))

private fun JsonObject.o(n: String): JsonObject = ob(n) ?: JsonObject().also { add(n, it) }
private fun JsonObject.a(n: String): JsonArray = get(n)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(n, it) }
private fun JsonObject.ob(n: String): JsonObject? = get(n)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.s(n: String): String? = get(n)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.l(n: String): Long? = get(n)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }
private fun JsonObject.b(n: String): Boolean = get(n)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
private fun JsonObject.strings(n: String): List<String> =
    get(n)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()
private fun JsonElement.objs(): List<JsonObject> =
    (if (isJsonArray) asJsonArray.toList() else asJsonObject.entrySet().map { it.value }).filter { it.isJsonObject }.map { it.asJsonObject }

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        null -> {}
        is JsonElement -> add(k, v)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        is Collection<*> -> add(k, JsonArray().apply { v.forEach { add(it?.toString()) } })
        else -> addProperty(k, v.toString())
    }
}
