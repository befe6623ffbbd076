// Stands in for Android's hardware-backed "AndroidKeyStore" provider, which Robolectric lacks:
// a JCA provider with that name offering KeyStore and KeyGenerator("AES"); keys live in memory
// for the process. The test or launch harness calls AndroidKeyStoreStub.install().
package dev.selsalio.stubs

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
  private val keys = ConcurrentHashMap<String, SecretKey>()

  /** Registers the provider once; a provider already named "AndroidKeyStore" is kept. */
  @Synchronized
  fun install() {
    if (Security.getProvider("AndroidKeyStore") != null) return
    Security.addProvider(StubProvider())
  }

  private class StubProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
    init {
      putService(object : Provider.Service(this, "KeyStore", "AndroidKeyStore", StubKeyStore::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = StubKeyStore()
      })
      putService(object : Provider.Service(this, "KeyGenerator", "AES", StubKeyGenerator::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = StubKeyGenerator()
      })
    }
  }

  private class StubKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) { if (random != null) this.random = random }
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      val spec = params as KeyGenParameterSpec
      alias = spec.keystoreAlias
      if (spec.keySize > 0) size = spec.keySize
      engineInit(random)
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; engineInit(random) }
    override fun engineGenerateKey(): SecretKey {
      // The key material is plain bytes readable through getEncoded here, unlike Android's key
      // store, whose keys never expose their material.
      val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
      alias?.let { keys[it] = key }
      return key
    }
  }

  private class StubKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on each call, unlike Android's key store, which reports when the
     * entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }
}
