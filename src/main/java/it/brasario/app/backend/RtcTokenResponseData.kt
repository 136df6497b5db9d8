package it.brasario.app.backend

/**
 * Holds the token for the voice media service.
 */
data class RtcTokenResponseData(
    val rtc: RtcTokenData? = null
)
