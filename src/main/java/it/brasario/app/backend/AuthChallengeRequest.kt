package it.brasario.app.backend

/**
 * Purpose is "register" or "login"; the same installation id and fingerprint are sent on completion.
 */
data class AuthChallengeRequest(
    val purpose: String,
    val installationId: String,
    val keyFingerprint: String
)
