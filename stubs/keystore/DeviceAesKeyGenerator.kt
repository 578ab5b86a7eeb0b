// Stand-in for the device keystore's AES KeyGenerator (see DeviceKeyStoreProvider): generates a
// random AES key and keeps it under the spec's keystore alias.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class DeviceAesKeyGenerator : KeyGeneratorSpi() {

    private var spec: KeyGenParameterSpec? = null

    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialised" }
        val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 32)
        random.nextBytes(bytes)
        // The raw key bytes stay readable through getEncoded(), whereas a device keystore key
        // returns null there.
        val key = SecretKeySpec(bytes, "AES")
        DeviceKeyStoreSpi.keys[spec.keystoreAlias] = key
        return key
    }
}
