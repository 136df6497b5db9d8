/*
 * Keeps the signed-in session in one preferences file, read and written on each call with no copy
 * held in memory. saveSession writes all seven values through one editor, and clearSession drops
 * the tokens and session id while the user id and support code stay behind for the next login.
 */
package it.brasario.app.backend

import android.content.Context
import android.content.SharedPreferences

/**
 * The backend session of this device, kept in SharedPreferences. Expiries are Unix seconds, 0 when
 * absent.
 */
object BrasaRioSessionStore {
    private const val PREFS_NAME = "brasario_session"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_ACCESS_TOKEN_EXPIRES_AT = "access_token_expires_at"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_REFRESH_TOKEN_EXPIRES_AT = "refresh_token_expires_at"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_SUPPORT_CODE = "support_code"

    fun getAccessToken(context: Context): String? = prefs(context).getString(KEY_ACCESS_TOKEN, null)

    /**
     * A missing expiry reads as 0, a time long past, so any check against the clock treats it as
     * expired; the auth test saves 0 to force a renewal.
     */
    fun getAccessTokenExpiresAt(context: Context): Long = prefs(context).getLong(KEY_ACCESS_TOKEN_EXPIRES_AT, 0L)

    fun getRefreshToken(context: Context): String? = prefs(context).getString(KEY_REFRESH_TOKEN, null)

    fun getRefreshTokenExpiresAt(context: Context): Long = prefs(context).getLong(KEY_REFRESH_TOKEN_EXPIRES_AT, 0L)

    fun getSessionId(context: Context): String? = prefs(context).getString(KEY_SESSION_ID, null)

    fun getUserId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

    fun getSupportCode(context: Context): String? = prefs(context).getString(KEY_SUPPORT_CODE, null)

    fun saveSession(
        context: Context,
        accessToken: String,
        accessTokenExpiresAt: Long,
        refreshToken: String?,
        refreshTokenExpiresAt: Long,
        sessionId: String?,
        userId: String?,
        supportCode: String?,
    ) {
        // With SharedPreferences, putString with null removes the key, so a null refresh token or
        // id clears any older value; apply updates memory at once and writes to disk later.
        prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putLong(KEY_ACCESS_TOKEN_EXPIRES_AT, accessTokenExpiresAt)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_REFRESH_TOKEN_EXPIRES_AT, refreshTokenExpiresAt)
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_SUPPORT_CODE, supportCode)
            .apply()
    }

    /**
     * Drops the tokens and the session id. The user id and support code stay, so the next device-key
     * challenge logs in instead of registering again.
     */
    fun clearSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_ACCESS_TOKEN_EXPIRES_AT)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_REFRESH_TOKEN_EXPIRES_AT)
            .remove(KEY_SESSION_ID)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
