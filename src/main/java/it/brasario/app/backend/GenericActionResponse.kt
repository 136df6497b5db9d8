/*
 * The answer of an action that returns only an ok flag, false by default, and an optional error.
 */
package it.brasario.app.backend

data class GenericActionResponse(
    val ok: Boolean = false,
    val error: ApiError? = null
)
