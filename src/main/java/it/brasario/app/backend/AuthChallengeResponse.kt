package it.brasario.app.backend

/**
 * The ok flag defaults to false. The payload is what the device key signs.
 */
data class AuthChallengeResponse(
    val ok: Boolean = false,
    val challengeId: String? = null,
    val signingPayload: String? = null,
    val error: ApiError? = null
)
