/*
 * Holds license details in fields that are all nullable and default to null, with seconds counts
 * and expiresAt as Long values and operators as an Int.
 */
package it.brasario.app.backend

data class VoceGoLicenseData(
    val companyId: String? = null,
    val companyName: String? = null,
    val plan: String? = null,
    val operators: Int? = null,
    val totalSeconds: Long? = null,
    val usedSeconds: Long? = null,
    val remainingSeconds: Long? = null,
    val expiresAt: Long? = null
)
