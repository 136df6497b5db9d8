/*
 * Pairs optional license data with an optional error, and ok stays false unless it is set.
 */
package it.brasario.app.backend

data class VoceGoLicenseResponse(
    val ok: Boolean = false,
    val data: VoceGoLicenseData? = null,
    val error: ApiError? = null
)
