package it.brasario.app.backend

/**
 * The error object of a failed answer. Both fields default to null.
 */
data class ApiError(
    val code: String? = null,
    val message: String? = null
)
