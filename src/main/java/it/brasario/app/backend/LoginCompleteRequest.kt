package it.brasario.app.backend

/**
 * Login names the key by its fingerprint and sends no public key or display name.
 */
data class LoginCompleteRequest(
    val challengeId: String,
    val installationId: String,
    val keyFingerprint: String,
    val appVersion: String?,
    val signature: String
)
