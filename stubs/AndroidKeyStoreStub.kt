/*
 * One JCA provider whose KeyStore and AES KeyGenerator share one in-memory alias-to-key map, so a
 * generated key is at once in the store, until the JVM ends.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
 * that keeps AES keys in memory for this JVM, and an AES KeyGenerator that makes a key from a
 * KeyGenParameterSpec and keeps it under the spec's alias. Enough for MasterKey and
 * EncryptedSharedPreferences (Tink); no hardware and nothing written to disk.
 * Installed by TestStockTakeApplication.
 */
class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not the key's creation time as the Android keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        /**
         * Keeps only alias and size; the spec's purposes, block modes and padding are ignored,
         * whereas Android enforces them on use.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            bits = spec.keySize.takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[alias ?: throw IllegalStateException("not initialised")] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys: MutableMap<String, SecretKey> = ConcurrentHashMap()

        /** Puts this provider in place of any earlier one, which may be another Robolectric sandbox's. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
