/*
 * Holds usage details; every field defaults to null, so any of them may be absent.
 */
package it.brasario.app.backend

data class UsageData(
    val supportCode: String? = null,
    val planCode: String? = null,
    val period: UsagePeriod? = null,
    val usage: UsageCounters? = null,
    val businessSite: UsageBusinessSite? = null
)
