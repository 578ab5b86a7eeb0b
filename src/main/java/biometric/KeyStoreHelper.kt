/*
 * Exposes each step of building an Android keystore key spec and initialising a key generator with
 * it. A caller creates a builder for an alias and purposes, sets CBC block mode and PKCS7 padding,
 * builds the spec, and then passes the spec to initKeyGenerator.
 */
package biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.KeyGenerator

object KeyStoreHelper {

    fun newSpecBuilder(alias: String, purposes: Int): KeyGenParameterSpec.Builder = KeyGenParameterSpec.Builder(alias, purposes)

    fun setBlockModeCbc(builder: KeyGenParameterSpec.Builder) {
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
    }

    fun setPaddingPkcs7(builder: KeyGenParameterSpec.Builder) {
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
    }

    fun buildSpec(builder: KeyGenParameterSpec.Builder): KeyGenParameterSpec = builder.build()

    fun initKeyGenerator(keyGenerator: KeyGenerator, spec: KeyGenParameterSpec) {
        keyGenerator.init(spec)
    }
}
