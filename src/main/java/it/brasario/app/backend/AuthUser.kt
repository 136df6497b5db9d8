package it.brasario.app.backend

/**
 * The signed-in user as the auth answers carry it. Both fields default to null.
 */
data class AuthUser(
    val userId: String? = null,
    val supportCode: String? = null
)
