/*
 * Gives the device a stable identity for sign-in: a random installation id saved once in
 * preferences and an EC P-256 key made once in the keystore. ensureKeyPair has to run before the
 * fingerprint, public key and signing calls, since those read the key and its certificate back by
 * alias. The public key leaves only as 65 uncompressed X9.63 bytes, either base64url or hashed
 * into a hex fingerprint, and challenges are signed with SHA-256 ECDSA.
 */
package it.brasario.app.backend

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID

/**
 * The device's identity: an installation id kept in SharedPreferences and an EC P-256 signing key
 * kept in the AndroidKeyStore. Keys and signatures travel as base64url without padding.
 */
object BrasaRioDeviceIdentity {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "brasario_device_key"
    private const val PREFS_NAME = "brasario_device"
    private const val KEY_INSTALLATION_ID = "installation_id"

    fun ensureKeyPair() {
        // Returns early when the alias exists, so the same key, and so the same fingerprint, is
        // kept across runs.
        if (keyStore().containsAlias(KEY_ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        generator.generateKeyPair()
    }

    fun getOrCreateInstallationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        val installationId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, installationId).apply()
        return installationId
    }

    /** Lower-case hex SHA-256 of the X9.63 public key. */
    fun getKeyFingerprintSha256(): String =
        MessageDigest.getInstance("SHA-256").digest(publicKeyX963()).joinToString("") { "%02x".format(it) }

    /** SHA256withECDSA over the payload's UTF-8 bytes. */
    fun signPayloadB64Url(payload: String): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyStore().getKey(KEY_ALIAS, null) as PrivateKey)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        return base64Url(signature.sign())
    }

    fun getPublicKeyX963B64Url(): String = base64Url(publicKeyX963())

    /** 0x04, then X and Y as 32 bytes each: 65 bytes. */
    private fun publicKeyX963(): ByteArray {
        val point = (keyStore().getCertificate(KEY_ALIAS).publicKey as ECPublicKey).w
        return byteArrayOf(4) + unsigned32(point.affineX) + unsigned32(point.affineY)
    }

    private fun unsigned32(value: BigInteger): ByteArray {
        // toByteArray is signed big-endian: a coordinate with its top bit set gives 33 bytes with
        // a leading 0, which takeLast drops; one below 2^248 gives 31 or fewer, and the next line
        // pads zeros in front, so the result is always 32 bytes.
        val bytes = value.toByteArray().takeLast(32).toByteArray()
        return ByteArray(32 - bytes.size) + bytes
    }

    /**
     * A fresh handle is loaded on each call; load(null) is the form the AndroidKeyStore provider
     * takes.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
