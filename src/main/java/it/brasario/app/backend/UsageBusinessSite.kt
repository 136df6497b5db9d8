/*
 * Holds one business site's role, operator limits and counts, and activity and expiry times, with
 * every field nullable and defaulting to null.
 */
package it.brasario.app.backend

data class UsageBusinessSite(
    val siteId: String? = null,
    val businessName: String? = null,
    val siteName: String? = null,
    val serviceMode: String? = null,
    val role: String? = null,
    val concurrentOperatorLimit: Int? = null,
    val operatorsUsed: Int? = null,
    val onlineOperators: Int? = null,
    val lastActivityAt: Long? = null,
    val expiresAt: Long? = null,
)
