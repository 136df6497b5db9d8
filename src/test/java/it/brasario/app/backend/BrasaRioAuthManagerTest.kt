/*
 * Covers ensureAuthenticated's paths against the test backend, each test on a fresh device: first
 * registration, reuse of an unexpired cached token, refresh of one about to expire, and device-key
 * login when the refresh is refused or the session was cleared. The saveSession helper rewrites
 * the stored session, keeping the access token and ids but with a chosen access expiry and refresh
 * token, so a test can steer which path the next sign-in takes. The last test checks that the
 * identity's exported X9.63 key, fingerprint and signature agree.
 */
package it.brasario.app.backend

import it.brasario.app.TestHost
import it.brasario.app.TestHost.context
import it.brasario.app.TestHost.error
import it.brasario.app.TestHost.success
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BrasaRioAuthManagerTest {
    @Before
    fun setUp() = TestHost.start()

    private fun signIn(name: String = "Marco") =
        success<BrasaRioAuthManager.AuthResult> { ok, err -> BrasaRioAuthManager.ensureAuthenticated(context, name, ok, err) }

    @Test
    fun firstRunRegistersThenReusesTheCachedToken() {
        val first = signIn()
        assertTrue(first.userId!!.isNotBlank() && first.supportCode!!.isNotBlank())
        assertEquals(first.accessToken, BrasaRioSessionStore.getAccessToken(context))
        // A second sign-in right away gives back the same result, read from the cached session.
        assertEquals(first, signIn())
    }

    @Test
    fun blankNameIsRefusedBeforeAnyCall() {
        // Spaces alone count as blank, and the error comes before any network call.
        assertEquals("DISPLAY_NAME_REQUIRED", error<Any> { ok, err -> BrasaRioAuthManager.ensureAuthenticated(context, "  ", ok, err) })
    }

    @Test
    fun accessTokenWithinTheMarginIsRefreshed() {
        val first = signIn()
        val now = System.currentTimeMillis() / 1000
        // Expiring 60 s from now counts as near expiry, so the next sign-in refreshes instead of
        // reusing the token.
        saveSession(accessTokenExpiresAt = now + 60, refreshToken = BrasaRioSessionStore.getRefreshToken(context)!!)
        val sessionId = BrasaRioSessionStore.getSessionId(context)
        val refreshed = signIn()
        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertEquals(first.userId, refreshed.userId)
        // The refresh keeps the backend session id and only renews the tokens.
        assertEquals(sessionId, BrasaRioSessionStore.getSessionId(context))
    }

    @Test
    fun refusedRefreshAndClearedSessionLogInAsTheSameUser() {
        val first = signIn()
        val sessionId = BrasaRioSessionStore.getSessionId(context)
        // Expiry 0 forces a renewal and the refresh token is wrong, so sign-in falls back to a
        // device-key login: same user, new session id.
        saveSession(accessTokenExpiresAt = 0, refreshToken = "not-the-refresh-token")
        assertEquals(first.userId, signIn().userId)
        assertNotEquals(sessionId, BrasaRioSessionStore.getSessionId(context))
        // After clearing, the next sign-in still returns the first user id, now with a new access
        // token.
        BrasaRioSessionStore.clearSession(context)
        val again = signIn()
        assertEquals(first.userId, again.userId)
        assertNotEquals(first.accessToken, again.accessToken)
    }

    /**
     * A refresh expiry an hour ahead keeps the refresh token itself unexpired, so only the access
     * expiry and the refresh token vary between tests.
     */
    private fun saveSession(accessTokenExpiresAt: Long, refreshToken: String) = BrasaRioSessionStore.saveSession(
        context = context,
        accessToken = BrasaRioSessionStore.getAccessToken(context)!!,
        accessTokenExpiresAt = accessTokenExpiresAt,
        refreshToken = refreshToken,
        refreshTokenExpiresAt = System.currentTimeMillis() / 1000 + 3600,
        sessionId = BrasaRioSessionStore.getSessionId(context),
        userId = BrasaRioSessionStore.getUserId(context),
        supportCode = BrasaRioSessionStore.getSupportCode(context),
    )

    @Test
    fun deviceKeySignsWhatItsOwnPublicKeyVerifies() {
        BrasaRioDeviceIdentity.ensureKeyPair()
        val x963 = Base64.getUrlDecoder().decode(BrasaRioDeviceIdentity.getPublicKeyX963B64Url())
        assertEquals(65, x963.size)
        val digest = MessageDigest.getInstance("SHA-256").digest(x963).joinToString("") { "%02x".format(it) }
        assertEquals(digest, BrasaRioDeviceIdentity.getKeyFingerprintSha256())
        val curve = (java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getCertificate("brasario_device_key").publicKey as ECPublicKey).params
        // BigInteger(1, …) reads bytes 1–32 as X and 33–64 as Y, both positive, skipping the 0x04
        // prefix.
        val point = ECPoint(BigInteger(1, x963.copyOfRange(1, 33)), BigInteger(1, x963.copyOfRange(33, 65)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve)))
        verifier.update("payload".toByteArray())
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(BrasaRioDeviceIdentity.signPayloadB64Url("payload"))))
    }
}
