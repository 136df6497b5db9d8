/*
 * Carries one invitation code, which is non-null and has no default, so it must always be given.
 */
package it.brasario.app.backend

data class VoceGoEnrollRequest(
    val invitationCode: String
)
