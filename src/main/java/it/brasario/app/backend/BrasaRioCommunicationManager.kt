/*
 * Wraps the backend's communication-space, session and private-pair endpoints in callback
 * functions that report either a typed result or a string error code. Every public function gets
 * credentials from BrasaRioAuthManager.ensureAuthenticated, either directly or through
 * withFreshAccessToken. It then builds a "Bearer" header and enqueues a Retrofit call whose
 * callback sends the outcome to onSuccess or onError. Joining is a chain: an optional create step,
 * then open-by-id or join-by-code, then an RTC token fetch, which together produce an RtcJoin. The
 * only shared state is one Gson instance, used by readErrorCode to decode raw error bodies.
 */
package it.brasario.app.backend

import android.content.Context

import com.google.gson.Gson

import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton whose methods keep no per-call state, so concurrent calls do not interfere apart from
 * sharing the Gson instance.
 */
object BrasaRioCommunicationManager {
    /**
     * Only readErrorCode uses this, to decode unsuccessful response bodies into ErrorEnvelope.
     */
    private val gson = Gson()

    /**
     * Result of the three join flows, built only in fetchRtcTokenForJoin. That method has already
     * checked that spaceId, kind, name, sessionId and joinCode are non-blank and that rtc is
     * present; the nullable fields are copied from the space or session as-is.
     */
    data class RtcJoin(
        val spaceId: String,
        val kind: String,
        val name: String,
        val publicCode: String?,
        val ownerUserId: String?,
        val isOwner: Boolean,
        val sessionId: String,
        val joinCode: String,
        val rtcRoomName: String?,
        val rtc: RtcTokenData
    )

    /**
     * Minimal shape for raw error bodies; readErrorCode reads only error.code from it.
     */
    private data class ErrorEnvelope(
        val ok: Boolean = false,
        val error: ApiError? = null,
        val requestId: String? = null
    )

    /**
     * Runs three network steps in sequence: create the space, open a session on it, fetch an RTC
     * token. A failure at any step goes to the same onError, and later steps never run.
     */
    fun createOpenAndJoin(
        context: Context,
        displayName: String,
        kind: String,
        name: String,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        // Normalisation example: " Ride " becomes "ride" and is accepted, while "rides" is
        // rejected with COMMUNICATION_KIND_INVALID.
        val normalizedKind = kind.trim().lowercase()
        val spaceName = name.trim()
        // Input is checked before authentication, so invalid kind or name never triggers a login
        // or a network call.
        if (normalizedKind !in setOf("ride", "group")) {
            onError("COMMUNICATION_KIND_INVALID")
            return
        }
        if (spaceName.isBlank()) {
            onError("COMMUNICATION_NAME_REQUIRED")
            return
        }

        // Authentication failures reach the caller's onError unchanged, carrying whatever code the
        // auth manager reports.
        BrasaRioAuthManager.ensureAuthenticated(context, displayName, { auth ->
            val authorization = "Bearer ${auth.accessToken}"
            // A new random id is generated on each invocation, so two separate calls to this
            // function always send different clientRequestIds.
            val requestId = UUID.randomUUID().toString()
            val body = CommunicationSpaceRequest(
                kind = normalizedKind,
                name = spaceName,
                clientRequestId = requestId
            )
            BrasaRioApiClient.service
                .createCommunicationSpace(authorization, body)
                .enqueue(object : Callback<CommunicationResponse> {
                    override fun onResponse(
                        call: Call<CommunicationResponse>,
                        response: Response<CommunicationResponse>
                    ) {
                        val payload = response.body()
                        val data = payload?.data
                        val space = data?.space
                        // Success needs an HTTP 2xx status, ok == true and a non-null space id.
                        // The created space is passed as the fallback, in case the open response
                        // carries neither space nor host.
                        if (response.isSuccessful && payload?.ok == true && space?.id != null) {
                            openSpaceAndJoinAuthorized(
                                authorization,
                                auth.userId,
                                space.id,
                                space,
                                onSuccess,
                                onError
                            )
                            return
                        }

                        // Branch order decides the code. A 409 always maps to
                        // SINGLE_RIDE_CONFLICT, and a 403 always maps to PREMIUM_REQUIRED whatever
                        // code the body holds. For example, a 403 whose body says
                        // COMMUNICATION_ACTIVE_RIDE_CONFLICT is reported as
                        // COMMUNICATION_PREMIUM_REQUIRED.
                        val errorCode = readErrorCode(response)
                        when {
                            response.code() == 409 || errorCode == "COMMUNICATION_SINGLE_RIDE_CONFLICT" -> {
                                onError("COMMUNICATION_SINGLE_RIDE_CONFLICT")
                            }

                            response.code() == 403 || errorCode == "COMMUNICATION_RIDE_PREMIUM_REQUIRED" ||
                                errorCode == "COMMUNICATION_GROUP_PREMIUM_REQUIRED" -> {
                                onError("COMMUNICATION_PREMIUM_REQUIRED")
                            }

                            // Reached only for statuses other than 409 and 403. Any other server
                            // code passes through unchanged, and a missing code becomes
                            // COMMUNICATION_CREATE_FAILED.
                            errorCode == "COMMUNICATION_ACTIVE_RIDE_CONFLICT" -> {
                                onError("COMMUNICATION_ACTIVE_RIDE_CONFLICT")
                            }

                            else -> onError(errorCode ?: "COMMUNICATION_CREATE_FAILED")
                        }
                    }

                    // The Throwable is discarded, so every transport-level failure collapses into
                    // one code.
                    override fun onFailure(call: Call<CommunicationResponse>, t: Throwable) {
                        onError("COMMUNICATION_NETWORK_ERROR")
                    }
                })
        }, onError)
    }

    /**
     * Joins an existing space by opening a session on it. The given space serves as fallback
     * metadata when the open response omits both space and host.
     */
    fun openSpaceAndJoin(
        context: Context,
        displayName: String,
        space: CommunicationSpace,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        val spaceId = space.id
        // The id is nullable on CommunicationSpace, so blank or missing ids are rejected here
        // before any authentication happens.
        if (spaceId.isNullOrBlank()) {
            onError("COMMUNICATION_SPACE_ID_REQUIRED")
            return
        }

        BrasaRioAuthManager.ensureAuthenticated(context, displayName, { auth ->
            openSpaceAndJoinAuthorized(
                authorization = "Bearer ${auth.accessToken}",
                currentUserId = auth.userId,
                spaceId = spaceId,
                fallbackSpace = space,
                onSuccess = onSuccess,
                onError = onError
            )
        }, onError)
    }

    /**
     * Joins a session from a code alone. With no local space to fall back on, the server's
     * response must include a space or host, or the join reports COMMUNICATION_JOIN_FAILED.
     */
    fun joinByCode(
        context: Context,
        displayName: String,
        joinCode: String,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        // Example: " ab12 " becomes "AB12". A code of only spaces becomes empty and is rejected.
        val normalizedCode = joinCode.trim().uppercase()
        if (normalizedCode.isBlank()) {
            onError("SESSION_JOIN_CODE_REQUIRED")
            return
        }

        BrasaRioAuthManager.ensureAuthenticated(context, displayName, { auth ->
            joinAndFetchAuthorized(
                authorization = "Bearer ${auth.accessToken}",
                currentUserId = auth.userId,
                joinCode = normalizedCode,
                fallbackSpace = null,
                onSuccess = onSuccess,
                onError = onError
            )
        }, onError)
    }

    /**
     * A 2xx response with ok == true but no data is still treated as failure.
     */
    fun listSpaces(
        context: Context,
        displayName: String,
        onSuccess: (CommunicationSpacesData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .listCommunicationSpaces(authorization)
                .enqueue(object : Callback<CommunicationSpacesResponse> {
                    override fun onResponse(
                        call: Call<CommunicationSpacesResponse>,
                        response: Response<CommunicationSpacesResponse>
                    ) {
                        val payload = response.body()
                        val data = payload?.data
                        if (response.isSuccessful && payload?.ok == true && data != null) {
                            onSuccess(data)
                        } else {
                            onError(readErrorCode(response) ?: "COMMUNICATION_LIST_FAILED")
                        }
                    }

                    override fun onFailure(call: Call<CommunicationSpacesResponse>, t: Throwable) {
                        onError("COMMUNICATION_NETWORK_ERROR")
                    }
                })
        }, onError)
    }

    /**
     * Fetches only a new token for a session the caller already has; it builds no RtcJoin and does
     * not reopen or rejoin the session.
     */
    fun renewSessionRtcToken(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            fetchRtcTokenOnly(authorization, sessionId, onSuccess, onError)
        }, onError)
    }

    /**
     * Same success rule as listSpaces: 2xx status, ok == true and non-null data.
     */
    fun listParticipants(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (CommunicationParticipantsData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .listCommunicationSessionParticipants(authorization, sessionId)
                .enqueue(object : Callback<CommunicationParticipantsResponse> {
                    override fun onResponse(
                        call: Call<CommunicationParticipantsResponse>,
                        response: Response<CommunicationParticipantsResponse>
                    ) {
                        val payload = response.body()
                        val data = payload?.data
                        if (response.isSuccessful && payload?.ok == true && data != null) {
                            onSuccess(data)
                        } else {
                            onError(readErrorCode(response) ?: "COMMUNICATION_PARTICIPANTS_FAILED")
                        }
                    }

                    override fun onFailure(call: Call<CommunicationParticipantsResponse>, t: Throwable) {
                        onError("COMMUNICATION_NETWORK_ERROR")
                    }
                })
        }, onError)
    }

    /**
     * The default no-op callbacks let callers fire this and ignore the result. With the defaults,
     * errors are dropped silently.
     */
    fun heartbeat(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .heartbeatCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Like heartbeat, closeSession, endRide and deleteGroup, this uses simpleCallback. They differ
     * only in the endpoint and in whether a session id or a space id is sent.
     */
    fun leave(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .leaveCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    fun closeSession(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .closeCommunicationSession(authorization, sessionId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Takes a space id, not a session id, unlike leave and closeSession.
     */
    fun endRide(
        context: Context,
        displayName: String,
        spaceId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .endCommunicationRide(authorization, spaceId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    fun deleteGroup(
        context: Context,
        displayName: String,
        spaceId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .deleteCommunicationGroup(authorization, spaceId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Each invocation sends a new random clientRequestId alongside the passenger id. The result is
     * handled by privatePairCallback.
     */
    fun createPrivatePair(
        context: Context,
        displayName: String,
        sessionId: String,
        passengerUserId: String,
        onSuccess: (CommunicationPrivatePair) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            val requestId = UUID.randomUUID().toString()
            val body = CreatePrivatePairRequest(
                passengerUserId = passengerUserId,
                clientRequestId = requestId
            )
            BrasaRioApiClient.service
                .createPrivatePair(authorization, sessionId, body)
                .enqueue(privatePairCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Uses its own callback instead of privatePairCallback so it can report a not-found pair with
     * one dedicated code.
     */
    fun getActivePrivatePair(
        context: Context,
        displayName: String,
        sessionId: String,
        onSuccess: (CommunicationPrivatePair) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .getActivePrivatePair(authorization, sessionId)
                .enqueue(object : Callback<PrivatePairResponse> {
                    override fun onResponse(call: Call<PrivatePairResponse>, response: Response<PrivatePairResponse>) {
                        val payload = response.body()
                        val pair = payload?.data?.privatePair
                        // The error code is read up front, even on success. readErrorCode consumes
                        // the raw error body, and it is called only once here.
                        val errorCode = readErrorCode(response)
                        when {
                            // A successful response with a pair takes priority. Only after that do
                            // a 404 status or the PRIVATE_PAIR_NOT_FOUND body code both map to
                            // PRIVATE_PAIR_NOT_FOUND.
                            response.isSuccessful && payload?.ok == true && pair != null -> onSuccess(pair)
                            response.code() == 404 || errorCode == "PRIVATE_PAIR_NOT_FOUND" ->
                                onError("PRIVATE_PAIR_NOT_FOUND")
                            else -> onError(errorCode ?: "PRIVATE_PAIR_GET_FAILED")
                        }
                    }

                    // Private-pair network failures use the PRIVATE_PAIR_ prefix, unlike the
                    // session calls.
                    override fun onFailure(call: Call<PrivatePairResponse>, t: Throwable) {
                        onError("PRIVATE_PAIR_NETWORK_ERROR")
                    }
                })
        }, onError)
    }

    /**
     * Reuses rtcTokenOnlyCallback, so its failures carry COMMUNICATION_RTC_FAILED or
     * COMMUNICATION_NETWORK_ERROR rather than PRIVATE_PAIR_ codes.
     */
    fun renewPrivatePairRtcToken(
        context: Context,
        displayName: String,
        pairId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .getPrivatePairRtcToken(authorization, pairId)
                .enqueue(rtcTokenOnlyCallback(onSuccess, onError))
        }, onError)
    }

    fun closePrivatePair(
        context: Context,
        displayName: String,
        pairId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withFreshAccessToken(context, displayName, { authorization ->
            BrasaRioApiClient.service
                .closePrivatePair(authorization, pairId)
                .enqueue(simpleCallback(onSuccess, onError))
        }, onError)
    }

    /**
     * Second step of the create and open flows. It receives a ready-made Authorization header and
     * user id, so it never authenticates itself.
     */
    private fun openSpaceAndJoinAuthorized(
        authorization: String,
        currentUserId: String?,
        spaceId: String,
        fallbackSpace: CommunicationSpace?,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service
            .openCommunicationSession(authorization, spaceId)
            .enqueue(object : Callback<CommunicationResponse> {
                override fun onResponse(
                    call: Call<CommunicationResponse>,
                    response: Response<CommunicationResponse>
                ) {
                    val payload = response.body()
                    val session = payload?.data?.session
                    // Metadata precedence: data.space, then data.host, then fallbackSpace. For
                    // example, a response with only host uses host, and one with neither uses the
                    // space the caller already had.
                    val host = payload?.data?.space ?: payload?.data?.host ?: fallbackSpace
                    // The session id must be non-null here. Blank ids are rejected later by
                    // fetchRtcTokenForJoin.
                    if (response.isSuccessful && payload?.ok == true && session?.id != null && host != null) {
                        fetchRtcTokenForJoin(authorization, currentUserId, host, session, onSuccess, onError)
                        return
                    }

                    onError(readErrorCode(response) ?: "COMMUNICATION_OPEN_FAILED")
                }

                override fun onFailure(call: Call<CommunicationResponse>, t: Throwable) {
                    onError("COMMUNICATION_NETWORK_ERROR")
                }
            })
    }

    /**
     * Mirrors openSpaceAndJoinAuthorized, but posts the join code and uses
     * COMMUNICATION_JOIN_FAILED as its fallback code. Its only caller passes a null fallbackSpace.
     */
    private fun joinAndFetchAuthorized(
        authorization: String,
        currentUserId: String?,
        joinCode: String,
        fallbackSpace: CommunicationSpace?,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service
            .joinCommunicationSession(authorization, JoinCommunicationSessionRequest(joinCode))
            .enqueue(object : Callback<CommunicationResponse> {
                override fun onResponse(
                    call: Call<CommunicationResponse>,
                    response: Response<CommunicationResponse>
                ) {
                    val payload = response.body()
                    val session = payload?.data?.session
                    val host = payload?.data?.space ?: payload?.data?.host ?: fallbackSpace
                    if (response.isSuccessful && payload?.ok == true && session?.id != null && host != null) {
                        fetchRtcTokenForJoin(authorization, currentUserId, host, session, onSuccess, onError)
                        return
                    }

                    onError(readErrorCode(response) ?: "COMMUNICATION_JOIN_FAILED")
                }

                override fun onFailure(call: Call<CommunicationResponse>, t: Throwable) {
                    onError("COMMUNICATION_NETWORK_ERROR")
                }
            })
    }

    /**
     * Final step of every join flow: it validates the merged space and session data, requests a
     * session RTC token and assembles the RtcJoin.
     */
    private fun fetchRtcTokenForJoin(
        authorization: String,
        currentUserId: String?,
        space: CommunicationSpace,
        session: CommunicationSession,
        onSuccess: (RtcJoin) -> Unit,
        onError: (String) -> Unit
    ) {
        val sessionId = session.id
        val joinCode = session.joinCode
        val spaceId = space.id
        val kind = space.kind
        val name = space.name
        // Rejects blank as well as null values. This also covers a session id that the earlier
        // steps only checked for null, and it smart-casts the five values to non-null String for
        // RtcJoin.
        if (sessionId.isNullOrBlank() || joinCode.isNullOrBlank() || spaceId.isNullOrBlank() || kind.isNullOrBlank() || name.isNullOrBlank()) {
            onError("COMMUNICATION_JOIN_DATA_INVALID")
            return
        }

        BrasaRioApiClient.service
            .getCommunicationSessionRtcToken(authorization, sessionId)
            .enqueue(object : Callback<RtcTokenResponse> {
                override fun onResponse(
                    call: Call<RtcTokenResponse>,
                    response: Response<RtcTokenResponse>
                ) {
                    val payload = response.body()
                    val rtc = payload?.data?.rtc
                    // A 2xx response with ok == true but no rtc object still counts as failure.
                    if (!response.isSuccessful || payload?.ok != true || rtc == null) {
                        onError(readErrorCode(response) ?: "COMMUNICATION_RTC_FAILED")
                        return
                    }

                    // isOwner is true only when a current user id is known and equals
                    // space.ownerUserId. For example, owner "u1" and user "u1" give true, and a
                    // null user id gives false even if the owner is also null.
                    onSuccess(
                        RtcJoin(
                            spaceId = spaceId,
                            kind = kind,
                            name = name,
                            publicCode = space.publicCode,
                            ownerUserId = space.ownerUserId,
                            isOwner = currentUserId != null && space.ownerUserId == currentUserId,
                            sessionId = sessionId,
                            joinCode = joinCode,
                            rtcRoomName = session.rtcRoomName,
                            rtc = rtc
                        )
                    )
                }

                // On a network failure here, the session opened in the earlier step stays open,
                // because nothing leaves or closes it.
                override fun onFailure(call: Call<RtcTokenResponse>, t: Throwable) {
                    onError("COMMUNICATION_NETWORK_ERROR")
                }
            })
    }

    /**
     * Used only by renewSessionRtcToken, which already holds a session id and needs no space data.
     */
    private fun fetchRtcTokenOnly(
        authorization: String,
        sessionId: String,
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioApiClient.service
            .getCommunicationSessionRtcToken(authorization, sessionId)
            .enqueue(rtcTokenOnlyCallback(onSuccess, onError))
    }

    /**
     * Shared by the session and private-pair token renewals. It applies the same 2xx, ok == true
     * and non-null rtc rule as fetchRtcTokenForJoin.
     */
    private fun rtcTokenOnlyCallback(
        onSuccess: (RtcTokenData) -> Unit,
        onError: (String) -> Unit
    ): Callback<RtcTokenResponse> {
        return object : Callback<RtcTokenResponse> {
            override fun onResponse(
                call: Call<RtcTokenResponse>,
                response: Response<RtcTokenResponse>
            ) {
                val payload = response.body()
                val rtc = payload?.data?.rtc
                if (!response.isSuccessful || payload?.ok != true || rtc == null) {
                    onError(readErrorCode(response) ?: "COMMUNICATION_RTC_FAILED")
                    return
                }
                onSuccess(rtc)
            }

            override fun onFailure(call: Call<RtcTokenResponse>, t: Throwable) {
                onError("COMMUNICATION_NETWORK_ERROR")
            }
        }
    }

    /**
     * Used only by createPrivatePair. Any failure without a server code becomes
     * PRIVATE_PAIR_REQUEST_FAILED.
     */
    private fun privatePairCallback(
        onSuccess: (CommunicationPrivatePair) -> Unit,
        onError: (String) -> Unit
    ): Callback<PrivatePairResponse> {
        return object : Callback<PrivatePairResponse> {
            override fun onResponse(
                call: Call<PrivatePairResponse>,
                response: Response<PrivatePairResponse>
            ) {
                val payload = response.body()
                val pair = payload?.data?.privatePair
                if (response.isSuccessful && payload?.ok == true && pair != null) {
                    onSuccess(pair)
                } else {
                    onError(readErrorCode(response) ?: "PRIVATE_PAIR_REQUEST_FAILED")
                }
            }

            override fun onFailure(call: Call<PrivatePairResponse>, t: Throwable) {
                onError("PRIVATE_PAIR_NETWORK_ERROR")
            }
        }
    }

    /**
     * Adapts ensureAuthenticated so callers receive just the header value. For example, access
     * token "abc" becomes "Bearer abc". Authentication errors pass straight to onError.
     */
    private fun withFreshAccessToken(
        context: Context,
        displayName: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        BrasaRioAuthManager.ensureAuthenticated(context, displayName, { auth ->
            onSuccess("Bearer ${auth.accessToken}")
        }, onError)
    }

    /**
     * For endpoints that return no payload. Success needs only a 2xx status and ok == true.
     */
    private fun simpleCallback(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Callback<GenericActionResponse> {
        return object : Callback<GenericActionResponse> {
            override fun onResponse(
                call: Call<GenericActionResponse>,
                response: Response<GenericActionResponse>
            ) {
                val payload = response.body()
                if (response.isSuccessful && payload?.ok == true) {
                    onSuccess()
                } else {
                    onError(readErrorCode(response) ?: "COMMUNICATION_ACTION_FAILED")
                }
            }

            override fun onFailure(call: Call<GenericActionResponse>, t: Throwable) {
                onError("COMMUNICATION_NETWORK_ERROR")
            }
        }
    }

    // Prefers the error code of a parsed body, then falls back to parsing the raw error body.
    private fun readErrorCode(response: Response<*>): String? {
        // Retrofit fills body() only for 2xx responses. A parsed error code is therefore found
        // only when a successful status carries ok == false.
        val body = response.body()
        // There is no else branch. Unlisted body types, or a parsed body without error.code, fall
        // through to the raw error body, which is null for 2xx responses, so the result is null.
        when (body) {
            is CommunicationResponse -> body.error?.code?.let { return it }
            is CommunicationSpacesResponse -> body.error?.code?.let { return it }
            is CommunicationParticipantsResponse -> body.error?.code?.let { return it }
            is PrivatePairResponse -> body.error?.code?.let { return it }
            is RtcTokenResponse -> body.error?.code?.let { return it }
            is GenericActionResponse -> body.error?.code?.let { return it }
        }
        // The raw error body is a one-shot stream, so each callback calls this method at most once
        // per response.
        return try {
            response.errorBody()?.string()?.let { raw ->
                gson.fromJson(raw, ErrorEnvelope::class.java)?.error?.code
            }
        } catch (e: Exception) {
            // Non-JSON or malformed error bodies end up here. Returning null makes each caller use
            // its own fallback code.
            null
        }
    }
}
