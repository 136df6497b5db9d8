// Stand-in for the app's backend (the HTTP API that BrasaRioApiService declares), which cannot be
// had here: a small in-memory server on 127.0.0.1 doing the real work of device sign-in, spaces,
// sessions, participants, private pairs and RTC tokens. The licence endpoints always refuse, and
// premium answers unpaid unless test code marks a user paid. The RTC media service is not rebuilt:
// tokens are HMACs over room, user and expiry with a secret of this server's.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object BackendStub {
    private const val ACCESS_TOKEN_SECONDS = 15 * 60L
    private const val REFRESH_TOKEN_SECONDS = 30 * 24 * 3600L
    private const val RTC_TOKEN_SECONDS = 3600L
    private const val ONLINE_SECONDS = 90L
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Users marked paid. Only test code adds to it: the stand-in itself answers unpaid. */
    val paidUserIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val gson = Gson()
    private val random = SecureRandom()
    private val rtcSecret = ByteArray(32).also { random.nextBytes(it) }

    private class Challenge(val purpose: String, val installationId: String, val fingerprint: String, val payload: String)
    private class User(val id: String, val supportCode: String, val displayName: String, val publicKey: PublicKey)
    private class AccessToken(val userId: String, val expiresAt: Long)
    private class AuthSession(val userId: String, var refreshToken: String, var refreshTokenExpiresAt: Long)
    private class Space(val id: String, val kind: String, val name: String, val publicCode: String, val ownerUserId: String) {
        var closed = false
        var session: Session? = null
    }
    private class Session(val id: String, val space: Space, val joinCode: String) {
        var open = true
        val participants = LinkedHashMap<String, Participant>()
    }
    private class Participant(val user: User, var status: String, var lastSeen: Long)
    private class PrivatePair(val id: String, val session: Session, val pilotUserId: String, val passengerUserId: String) {
        var open = true
    }

    private class Refusal(val status: Int, val code: String) : Exception(code)

    private val challenges = HashMap<String, Challenge>()
    private val users = HashMap<String, User>()
    private val usersByFingerprint = HashMap<String, User>()
    private val accessTokens = HashMap<String, AccessToken>()
    private val authSessions = HashMap<String, AuthSession>()
    private val spaces = LinkedHashMap<String, Space>()
    private val sessions = HashMap<String, Session>()
    private val pairs = LinkedHashMap<String, PrivatePair>()

    /** Starts the server once and points the app at it through brasario.baseUrl. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
        "http://127.0.0.1:${server.address.port}/".also { System.setProperty("brasario.baseUrl", it) }
    }

    // The server's single dispatcher thread runs every request, one at a time.
    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (refusal: Refusal) {
            refusal.status to mapOf("ok" to false, "error" to mapOf("code" to refusal.code, "message" to refusal.code))
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Map<String, Any?>> {
        // "v1/communication-sessions/ID/leave" is the action "POST communication-sessions/{}/leave" on ID.
        val segments = exchange.requestURI.path.removePrefix("/").split("/")
        val id = segments.getOrElse(2) { "" }
        val action = exchange.requestMethod + " " +
            if (segments.size > 3) "${segments[1]}/{}/${segments.drop(3).joinToString("/")}" else segments.drop(1).joinToString("/")
        val body: JsonObject by lazy {
            JsonParser.parseString(exchange.requestBody.reader().readText().ifBlank { "{}" }).asJsonObject
        }
        when (action) {
            "POST auth/challenge" -> return challenge(body)
            "POST auth/{}/complete" -> return completeChallenge(id, body)
            "POST auth/{}/refresh" -> return refresh(body)
        }
        val user = authorize(exchange.requestHeaders.getFirst("Authorization"))
        return when (action) {
            "GET usage/me" -> data(
                "supportCode" to user.supportCode,
                "planCode" to if (user.id in paidUserIds) "premium" else "free",
            )
            "GET commercial/me" -> throw Refusal(403, "COMMERCIAL_LICENSE_REQUIRED")
            "POST commercial/enroll" -> throw Refusal(403, "COMMERCIAL_INVITATION_INVALID")
            "GET communication-spaces" ->
                data("spaces" to spaces.values.filter { it.ownerUserId == user.id && !it.closed }.map(::spaceJson))
            "POST communication-spaces" -> createSpace(user, body)
            "POST communication-spaces/{}/sessions" -> openSession(user, ownSpace(user, id))
            "POST communication-spaces/{}/end" -> closeSpace(ownSpace(user, id), "ride")
            "POST communication-spaces/{}/delete" -> closeSpace(ownSpace(user, id), "group")
            "POST communication-sessions/join" -> joinSession(user, body)
            "POST communication-sessions/{}/heartbeat" -> {
                activeParticipant(user, session(id)).lastSeen = now()
                ok()
            }
            "POST communication-sessions/{}/leave" -> {
                activeParticipant(user, session(id)).status = "left"
                ok()
            }
            "POST communication-sessions/{}/close" -> {
                val session = session(id)
                if (session.space.ownerUserId != user.id) throw Refusal(403, "COMMUNICATION_NOT_OWNER")
                closeSession(session)
                ok()
            }
            "GET communication-sessions/{}/participants" -> participants(user, session(id))
            "POST communication-sessions/{}/rtc-token" -> {
                val session = session(id)
                activeParticipant(user, session)
                rtcToken("session-${session.id}", user)
            }
            "POST communication-sessions/{}/private-pairs" -> createPrivatePair(user, session(id), body)
            "GET communication-sessions/{}/private-pair" -> {
                val session = session(id)
                val pair = pairs.values.lastOrNull { it.session == session && it.open && user.id in it.members() }
                    ?: throw Refusal(404, "PRIVATE_PAIR_NOT_FOUND")
                data("privatePair" to pairJson(pair))
            }
            "POST communication-private-pairs/{}/rtc-token" -> rtcToken("pair-${openPair(user, id).id}", user)
            "POST communication-private-pairs/{}/close" -> {
                openPair(user, id).open = false
                ok()
            }
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    private fun challenge(body: JsonObject): Pair<Int, Map<String, Any?>> {
        val purpose = body.required("purpose")
        val fingerprint = body.required("keyFingerprint")
        if (purpose != "register" && purpose != "login") throw Refusal(400, "AUTH_PURPOSE_INVALID")
        if (purpose == "login" && fingerprint !in usersByFingerprint) throw Refusal(401, "AUTH_DEVICE_UNKNOWN")
        val challengeId = newId("ch")
        val payload = "brasario-auth:$purpose:$challengeId:${token()}"
        challenges[challengeId] = Challenge(purpose, body.required("installationId"), fingerprint, payload)
        return ok("challengeId" to challengeId, "signingPayload" to payload)
    }

    // Register: the fingerprint must be the SHA-256 of the sent X9.63 key, which must verify the
    // signature. Login: the key registered under the fingerprint must verify it.
    private fun completeChallenge(purpose: String, body: JsonObject): Pair<Int, Map<String, Any?>> {
        val challenge = challenges.remove(body.required("challengeId"))
        val register = purpose == "register"
        val fingerprint = body.required(if (register) "keyFingerprintSha256" else "keyFingerprint")
        if (challenge == null || challenge.purpose != purpose || challenge.fingerprint != fingerprint ||
            challenge.installationId != body.required("installationId")
        ) {
            throw Refusal(401, "AUTH_CHALLENGE_INVALID")
        }
        val user = if (register) {
            val x963 = decode(body.required("publicKeyX963B64Url"))
            val digest = MessageDigest.getInstance("SHA-256").digest(x963).joinToString("") { "%02x".format(it) }
            if (digest != fingerprint) throw Refusal(400, "AUTH_FINGERPRINT_MISMATCH")
            usersByFingerprint[fingerprint] ?: User(
                newId("us"), newCode(8), body.required("displayName"), publicKeyOf(x963),
            )
        } else {
            usersByFingerprint[fingerprint] ?: throw Refusal(401, "AUTH_DEVICE_UNKNOWN")
        }
        val signature = decode(body.required(if (register) "signatureB64Url" else "signature"))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(user.publicKey)
            update(challenge.payload.toByteArray())
        }
        if (!runCatching { verifier.verify(signature) }.getOrDefault(false)) throw Refusal(401, "AUTH_SIGNATURE_INVALID")
        users[user.id] = user
        usersByFingerprint[fingerprint] = user
        return issueTokens(user, newId("as"))
    }

    private fun refresh(body: JsonObject): Pair<Int, Map<String, Any?>> {
        val sessionId = body.required("sessionId")
        val session = authSessions[sessionId]
        if (session == null || session.refreshToken != body.required("refreshToken") || session.refreshTokenExpiresAt <= now()) {
            throw Refusal(401, "AUTH_REFRESH_INVALID")
        }
        return issueTokens(users.getValue(session.userId), sessionId)
    }

    private fun issueTokens(user: User, sessionId: String): Pair<Int, Map<String, Any?>> {
        val accessToken = token()
        val refreshToken = token()
        val accessTokenExpiresAt = now() + ACCESS_TOKEN_SECONDS
        val refreshTokenExpiresAt = now() + REFRESH_TOKEN_SECONDS
        accessTokens[accessToken] = AccessToken(user.id, accessTokenExpiresAt)
        authSessions[sessionId] = AuthSession(user.id, refreshToken, refreshTokenExpiresAt)
        return ok(
            "accessToken" to accessToken,
            "accessTokenExpiresAt" to accessTokenExpiresAt,
            "refreshToken" to refreshToken,
            "refreshTokenExpiresAt" to refreshTokenExpiresAt,
            "sessionId" to sessionId,
            "user" to mapOf("userId" to user.id, "supportCode" to user.supportCode),
        )
    }

    private fun authorize(header: String?): User {
        val token = accessTokens[header?.removePrefix("Bearer ")]
        if (token == null || token.expiresAt <= now()) throw Refusal(401, "AUTH_REQUIRED")
        return users.getValue(token.userId)
    }

    private fun createSpace(user: User, body: JsonObject): Pair<Int, Map<String, Any?>> {
        val kind = body.required("kind")
        val name = body.required("name").trim()
        if (kind != "ride" && kind != "group") throw Refusal(400, "COMMUNICATION_KIND_INVALID")
        if (name.isEmpty()) throw Refusal(400, "COMMUNICATION_NAME_REQUIRED")
        if (kind == "group" && user.id !in paidUserIds) throw Refusal(403, "COMMUNICATION_GROUP_PREMIUM_REQUIRED")
        if (kind == "ride" && spaces.values.any { it.ownerUserId == user.id && it.kind == "ride" && !it.closed }) {
            throw Refusal(409, "COMMUNICATION_SINGLE_RIDE_CONFLICT")
        }
        val space = Space(newId("sp"), kind, name, newCode(8), user.id)
        spaces[space.id] = space
        return data("space" to spaceJson(space))
    }

    private fun ownSpace(user: User, spaceId: String): Space {
        val space = spaces[spaceId]?.takeUnless { it.closed } ?: throw Refusal(404, "COMMUNICATION_SPACE_NOT_FOUND")
        if (space.ownerUserId != user.id) throw Refusal(403, "COMMUNICATION_NOT_OWNER")
        return space
    }

    private fun openSession(user: User, space: Space): Pair<Int, Map<String, Any?>> {
        val session = space.session ?: Session(newId("se"), space, newCode(6)).also {
            space.session = it
            sessions[it.id] = it
        }
        join(user, session)
        return data("space" to spaceJson(space), "session" to sessionJson(session))
    }

    private fun closeSpace(space: Space, kind: String): Pair<Int, Map<String, Any?>> {
        if (space.kind != kind) throw Refusal(400, "COMMUNICATION_KIND_INVALID")
        space.closed = true
        space.session?.let(::closeSession)
        return ok()
    }

    private fun closeSession(session: Session) {
        session.open = false
        session.space.session = null
        pairs.values.filter { it.session == session }.forEach { it.open = false }
    }

    private fun joinSession(user: User, body: JsonObject): Pair<Int, Map<String, Any?>> {
        val code = body.required("joinCode")
        val session = sessions.values.firstOrNull { it.open && it.joinCode == code }
            ?: throw Refusal(404, "COMMUNICATION_SESSION_NOT_FOUND")
        join(user, session)
        return data("host" to spaceJson(session.space), "session" to sessionJson(session))
    }

    private fun join(user: User, session: Session) {
        session.participants[user.id] = Participant(user, "active", now())
    }

    private fun session(sessionId: String): Session {
        val session = sessions[sessionId] ?: throw Refusal(404, "COMMUNICATION_SESSION_NOT_FOUND")
        if (!session.open) throw Refusal(409, "COMMUNICATION_SESSION_CLOSED")
        return session
    }

    private fun activeParticipant(user: User, session: Session): Participant =
        session.participants[user.id]?.takeIf { it.status == "active" }
            ?: throw Refusal(403, "COMMUNICATION_NOT_PARTICIPANT")

    private fun participants(user: User, session: Session): Pair<Int, Map<String, Any?>> {
        if (user.id !in session.participants) throw Refusal(403, "COMMUNICATION_NOT_PARTICIPANT")
        return data("participants" to session.participants.values.map {
            mapOf(
                "userId" to it.user.id,
                "displayName" to it.user.displayName,
                "status" to it.status,
                "presence" to mapOf("online" to (it.status == "active" && now() - it.lastSeen <= ONLINE_SECONDS)),
            )
        })
    }

    private fun createPrivatePair(user: User, session: Session, body: JsonObject): Pair<Int, Map<String, Any?>> {
        activeParticipant(user, session)
        val passengerUserId = body.required("passengerUserId")
        if (passengerUserId == user.id || session.participants[passengerUserId]?.status != "active") {
            throw Refusal(400, "PRIVATE_PAIR_PASSENGER_INVALID")
        }
        val pair = PrivatePair(newId("pp"), session, user.id, passengerUserId)
        pairs[pair.id] = pair
        return data("privatePair" to pairJson(pair))
    }

    private fun openPair(user: User, pairId: String): PrivatePair =
        pairs[pairId]?.takeIf { it.open && user.id in it.members() } ?: throw Refusal(404, "PRIVATE_PAIR_NOT_FOUND")

    private fun PrivatePair.members() = listOf(pilotUserId, passengerUserId)

    private fun rtcToken(room: String, user: User): Pair<Int, Map<String, Any?>> {
        val expiresAt = now() + RTC_TOKEN_SECONDS
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(rtcSecret, "HmacSHA256")) }
        val token = encode(mac.doFinal("$room:${user.id}:$expiresAt".toByteArray()))
        return data("rtc" to mapOf("token" to token, "expiresAt" to expiresAt))
    }

    private fun publicKeyOf(x963: ByteArray): PublicKey {
        if (x963.size != 65 || x963[0] != 4.toByte()) throw Refusal(400, "AUTH_PUBLIC_KEY_INVALID")
        val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        val point = ECPoint(BigInteger(1, x963.copyOfRange(1, 33)), BigInteger(1, x963.copyOfRange(33, 65)))
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve.getParameterSpec(ECParameterSpec::class.java)))
        }.getOrElse { throw Refusal(400, "AUTH_PUBLIC_KEY_INVALID") }
    }

    private fun spaceJson(space: Space) = mapOf(
        "id" to space.id, "kind" to space.kind, "name" to space.name,
        "publicCode" to space.publicCode, "ownerUserId" to space.ownerUserId,
    )

    private fun sessionJson(session: Session) =
        mapOf("id" to session.id, "joinCode" to session.joinCode, "rtcRoomName" to "room-${session.id}")

    private fun pairJson(pair: PrivatePair) = mapOf("id" to pair.id, "passengerUserId" to pair.passengerUserId)

    private fun ok(vararg fields: Pair<String, Any?>) = 200 to mapOf("ok" to true, *fields)

    private fun data(vararg fields: Pair<String, Any?>) = ok("data" to mapOf(*fields))

    private fun JsonObject.required(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: throw Refusal(400, "FIELD_REQUIRED_" + name.uppercase())

    private fun now() = System.currentTimeMillis() / 1000L

    private fun token() = encode(ByteArray(24).also { random.nextBytes(it) })

    private fun newId(prefix: String) = prefix + "_" + token().take(16)

    private fun newCode(length: Int) = String(CharArray(length) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(text: String): ByteArray =
        runCatching { Base64.getUrlDecoder().decode(text) }.getOrElse { throw Refusal(400, "BASE64_INVALID") }
}
