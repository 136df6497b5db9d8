// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" holding software EC keys from the JDK in memory. It serves only the KeyStore and
// KeyPairGenerator calls that BrasaRioDeviceIdentity makes. Runs on Robolectric install it first.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }

    /** A certificate that only carries its public key, as the keystore's self-signed one does. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * This returns the public key's encoding and verify throws, whereas Android's keystore
         * gives a self-signed X.509 certificate that encodes and verifies.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate($key)"
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var params: AlgorithmParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and curve are read from the spec, so purposes, digests and
            // authentication rules go unenforced, unlike Android's keystore; the private key also
            // stays exportable, unlike a keystore key.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            this.params = spec.algorithmParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(params)
            return generator.generateKeyPair().also { keys[alias!!] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
