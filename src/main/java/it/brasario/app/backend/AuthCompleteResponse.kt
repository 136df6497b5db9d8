package it.brasario.app.backend

/**
 * The answer of registration, login and session refresh. Expiries are Unix seconds.
 */
data class AuthCompleteResponse(
    val ok: Boolean = false,
    val accessToken: String? = null,
    val accessTokenExpiresAt: Long? = null,
    val refreshToken: String? = null,
    val refreshTokenExpiresAt: Long? = null,
    val sessionId: String? = null,
    val user: AuthUser? = null,
    val error: ApiError? = null
)
