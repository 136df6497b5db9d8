/*
 * Obtains a backend access token for this device by reusing a stored token, refreshing the stored
 * session, or running a signed challenge against the device key pair. ensureAuthenticated chooses
 * the path. A cached token that is valid beyond a margin is returned at once. Otherwise a stored
 * session with an unexpired refresh token is refreshed. Otherwise the session is cleared and a
 * challenge is requested, signed and completed as registration or login. Results reach the caller
 * only through onSuccess or onError, and each successful network path saves the new tokens to
 * BrasaRioSessionStore before calling onSuccess.
 */
package it.brasario.app.backend

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Authenticates the current device with the backend using the device key. */
object BrasaRioAuthManager {
    /**
     * Value handed to onSuccess; supportCode and userId stay null when the store or the response
     * lacks them.
     */
    data class AuthResult(
        val accessToken: String,
        val supportCode: String?,
        val userId: String?,
    )

    /**
     * onError receives a short code string. The early exits and the cached-token path call back
     * before this returns, while the network paths call back later when a request finishes.
     */
    fun ensureAuthenticated(
        context: Context,
        displayName: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        /**
         * Trimming means a whitespace-only name is rejected here, and the name sent on
         * registration carries no padding.
         */
        val cleanDisplayName = displayName.trim()
        if (cleanDisplayName.isBlank()) {
            onError("DISPLAY_NAME_REQUIRED")
            return
        }

        try {
            // The key pair must exist before any path runs, since the challenge flow signs with
            // it; any failure here is reported as DEVICE_KEY_ERROR.
            BrasaRioDeviceIdentity.ensureKeyPair()
        } catch (_: Exception) {
            onError("DEVICE_KEY_ERROR")
            return
        }

        /**
         * Expiry times are compared in epoch seconds.
         */
        val nowSeconds = System.currentTimeMillis() / 1000L
        val accessToken = BrasaRioSessionStore.getAccessToken(context)
        val expiresAt = BrasaRioSessionStore.getAccessTokenExpiresAt(context)
        /**
         * Example: with expiresAt 1000 and now 950, the check 1000 > 1010 fails, so the token is
         * renewed although it is still valid for 50 seconds; at now 900, 1000 > 960 holds and the
         * token is reused.
         */
        if (!accessToken.isNullOrBlank() && expiresAt > nowSeconds + ACCESS_TOKEN_RENEW_MARGIN_SECONDS) {
            onSuccess(
                AuthResult(
                    accessToken = accessToken,
                    supportCode = BrasaRioSessionStore.getSupportCode(context),
                    userId = BrasaRioSessionStore.getUserId(context),
                ),
            )
            return
        }

        val sessionId = BrasaRioSessionStore.getSessionId(context)
        /**
         * A failure reading the refresh token counts as having no refresh token, so the flow falls
         * through to full authentication instead of reporting an error.
         */
        val refreshToken = try {
            BrasaRioSessionStore.getRefreshToken(context)
        } catch (_: Exception) {
            null
        }
        val refreshExpiresAt = BrasaRioSessionStore.getRefreshTokenExpiresAt(context)

        /**
         * Refresh needs all three values; unlike the access token, the refresh expiry gets no
         * safety margin.
         */
        if (!sessionId.isNullOrBlank() && !refreshToken.isNullOrBlank() && refreshExpiresAt > nowSeconds) {
            refreshExistingSession(
                context = context,
                displayName = cleanDisplayName,
                sessionId = sessionId,
                refreshToken = refreshToken,
                onSuccess = onSuccess,
                onError = onError,
            )
            return
        }

        /**
         * authenticateWithDeviceKey reads the stored user id and support code after this clear, so
         * whatever clearSession keeps decides between register and login.
         */
        BrasaRioSessionStore.clearSession(context)
        authenticateWithDeviceKey(
            context = context,
            displayName = cleanDisplayName,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /**
     * If the server rejects the refresh, this falls back to the full device-key flow. If the
     * request cannot be sent, it only reports BACKEND_UNREACHABLE and does not retry.
     */
    private fun refreshExistingSession(
        context: Context,
        displayName: String,
        sessionId: String,
        refreshToken: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        BrasaRioApiClient.service
            .refreshSession(RefreshSessionRequest(sessionId = sessionId, refreshToken = refreshToken))
            .enqueue(
                object : Callback<AuthCompleteResponse> {
                    override fun onResponse(
                        call: Call<AuthCompleteResponse>,
                        response: Response<AuthCompleteResponse>,
                    ) {
                        val payload = response.body()
                        // Missing expiry times are saved as 0, which the next ensureAuthenticated
                        // treats as already expired.
                        if (response.isSuccessful && payload?.ok == true && !payload.accessToken.isNullOrBlank()) {
                            BrasaRioSessionStore.saveSession(
                                context = context,
                                accessToken = payload.accessToken,
                                accessTokenExpiresAt = payload.accessTokenExpiresAt ?: 0L,
                                refreshToken = payload.refreshToken,
                                refreshTokenExpiresAt = payload.refreshTokenExpiresAt ?: 0L,
                                sessionId = payload.sessionId,
                                userId = payload.user?.userId,
                                supportCode = payload.user?.supportCode,
                            )
                            onSuccess(
                                AuthResult(
                                    accessToken = payload.accessToken,
                                    supportCode = payload.user?.supportCode,
                                    userId = payload.user?.userId,
                                ),
                            )
                        } else {
                            // A rejected refresh starts the full flow with the same callbacks, so
                            // the caller still gets a single outcome.
                            BrasaRioSessionStore.clearSession(context)
                            authenticateWithDeviceKey(
                                context = context,
                                displayName = displayName,
                                onSuccess = onSuccess,
                                onError = onError,
                            )
                        }
                    }

                    override fun onFailure(call: Call<AuthCompleteResponse>, t: Throwable) {
                        // Clearing here means the next call skips refresh and goes straight to a
                        // new challenge.
                        BrasaRioSessionStore.clearSession(context)
                        onError("BACKEND_UNREACHABLE")
                    }
                },
            )
    }

    private fun authenticateWithDeviceKey(
        context: Context,
        displayName: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val knownUserId = BrasaRioSessionStore.getUserId(context)
        val knownSupportCode = BrasaRioSessionStore.getSupportCode(context)
        // Registration is chosen only when neither identifier is stored; either one alone is
        // enough to attempt login.
        val shouldRegister = knownUserId.isNullOrBlank() && knownSupportCode.isNullOrBlank()
        val purpose = if (shouldRegister) "register" else "login"
        requestChallenge(
            context = context,
            displayName = displayName,
            purpose = purpose,
            allowRegisterFallback = shouldRegister,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /**
     * First round trip of the challenge flow: it sends the purpose, installation id and key
     * fingerprint, and expects a challenge id and a payload to sign.
     */
    private fun requestChallenge(
        context: Context,
        displayName: String,
        purpose: String,
        allowRegisterFallback: Boolean,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val installationId = BrasaRioDeviceIdentity.getOrCreateInstallationId(context)
        val keyFingerprint = try {
            BrasaRioDeviceIdentity.getKeyFingerprintSha256()
        } catch (_: Exception) {
            onError("DEVICE_KEY_ERROR")
            return
        }

        BrasaRioApiClient.service.createAuthChallenge(
            AuthChallengeRequest(
                purpose = purpose,
                installationId = installationId,
                keyFingerprint = keyFingerprint,
            ),
        ).enqueue(
            object : Callback<AuthChallengeResponse> {
                override fun onResponse(
                    call: Call<AuthChallengeResponse>,
                    response: Response<AuthChallengeResponse>,
                ) {
                    val challenge = response.body()
                    // The response must meet all four conditions. On failure, the backend's own
                    // error code is preferred over the generic one.
                    if (
                        !response.isSuccessful ||
                        challenge?.ok != true ||
                        challenge.challengeId.isNullOrBlank() ||
                        challenge.signingPayload.isNullOrBlank()
                    ) {
                        onError(readErrorCode(response) ?: "AUTH_CHALLENGE_FAILED")
                        return
                    }

                    // The same installationId and keyFingerprint are passed on so the completion
                    // request matches the challenge that was issued.
                    completeChallenge(
                        context = context,
                        displayName = displayName,
                        purpose = purpose,
                        challengeId = challenge.challengeId,
                        signingPayload = challenge.signingPayload,
                        installationId = installationId,
                        keyFingerprint = keyFingerprint,
                        onSuccess = onSuccess,
                        onError = onError,
                    )
                }

                override fun onFailure(call: Call<AuthChallengeResponse>, t: Throwable) {
                    onError("BACKEND_UNREACHABLE")
                }
            },
        )
    }

    /**
     * Second round trip: it signs the server payload with the device key, then sends either a
     * registration or a login completion.
     */
    private fun completeChallenge(
        context: Context,
        displayName: String,
        purpose: String,
        challengeId: String,
        signingPayload: String,
        installationId: String,
        keyFingerprint: String,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val signature = try {
            BrasaRioDeviceIdentity.signPayloadB64Url(signingPayload)
        } catch (_: Exception) {
            onError("SIGNATURE_ERROR")
            return
        }

        // Only registration sends the public key, display name and platform; the login request
        // carries none of them.
        if (purpose == "register") {
            val publicKeyX963P256 = try {
                BrasaRioDeviceIdentity.getPublicKeyX963B64Url()
            } catch (_: Exception) {
                onError("PUBLIC_KEY_ERROR")
                return
            }
            BrasaRioApiClient.service.completeRegistration(
                RegisterCompleteRequest(
                    challengeId = challengeId,
                    installationId = installationId,
                    keyFingerprintSha256 = keyFingerprint,
                    displayName = displayName,
                    platform = "android",
                    appVersion = getAppVersion(context),
                    publicKeyX963B64Url = publicKeyX963P256,
                    signatureB64Url = signature,
                ),
            ).enqueue(authCompleteCallback(context, onSuccess, onError))
        } else {
            BrasaRioApiClient.service.completeLogin(
                LoginCompleteRequest(
                    challengeId = challengeId,
                    installationId = installationId,
                    keyFingerprint = keyFingerprint,
                    appVersion = getAppVersion(context),
                    signature = signature,
                ),
            ).enqueue(authCompleteCallback(context, onSuccess, onError))
        }
    }

    /**
     * Shared by registration and login; on success it saves and reports the session the same way
     * the refresh path does.
     */
    private fun authCompleteCallback(
        context: Context,
        onSuccess: (AuthResult) -> Unit,
        onError: (String) -> Unit,
    ): Callback<AuthCompleteResponse> {
        return object : Callback<AuthCompleteResponse> {
            override fun onResponse(
                call: Call<AuthCompleteResponse>,
                response: Response<AuthCompleteResponse>,
            ) {
                val payload = response.body()
                // Missing expiry times below are saved as 0, so the next call treats them as
                // expired.
                if (!response.isSuccessful || payload?.ok != true || payload.accessToken.isNullOrBlank()) {
                    onError(readErrorCode(response) ?: "AUTH_COMPLETE_FAILED")
                    return
                }

                BrasaRioSessionStore.saveSession(
                    context = context,
                    accessToken = payload.accessToken,
                    accessTokenExpiresAt = payload.accessTokenExpiresAt ?: 0L,
                    refreshToken = payload.refreshToken,
                    refreshTokenExpiresAt = payload.refreshTokenExpiresAt ?: 0L,
                    sessionId = payload.sessionId,
                    userId = payload.user?.userId,
                    supportCode = payload.user?.supportCode,
                )
                onSuccess(
                    AuthResult(
                        accessToken = payload.accessToken,
                        supportCode = payload.user?.supportCode,
                        userId = payload.user?.userId,
                    ),
                )
            }

            override fun onFailure(call: Call<AuthCompleteResponse>, t: Throwable) {
                onError("BACKEND_UNREACHABLE")
            }
        }
    }

    private val gson = Gson()

    /**
     * Expected shape of an error body; only error.code is read from it.
     */
    private data class ErrorEnvelope(
        val ok: Boolean = false,
        val error: ApiError? = null,
        val requestId: String? = null,
    )

    /**
     * Returns null when there is no error body, the body does not parse as this envelope, or it
     * has no code; callers then fall back to their own code.
     */
    private fun readErrorCode(response: Response<*>): String? {
        return try {
            val raw = response.errorBody()?.string()
            gson.fromJson(raw, ErrorEnvelope::class.java)?.error?.code
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Supplies the version name for both completion requests. From API 33 the PackageInfoFlags
     * overload is used, and below it the deprecated int-flag call; any failure yields null.
     */
    private fun getAppVersion(context: Context): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Renewal margin used in ensureAuthenticated.
     */
    private const val ACCESS_TOKEN_RENEW_MARGIN_SECONDS = 60L
}
