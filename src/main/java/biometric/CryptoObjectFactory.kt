/*
 * Wraps a cipher, signature or MAC in a biometric prompt CryptoObject, with one method per
 * primitive and each a direct constructor call.
 */
package biometric

import android.hardware.biometrics.BiometricPrompt.CryptoObject
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.Mac

object CryptoObjectFactory {

    fun fromCipher(cipher: Cipher): CryptoObject = CryptoObject(cipher)

    fun fromSignature(signature: Signature): CryptoObject = CryptoObject(signature)

    fun fromMac(mac: Mac): CryptoObject = CryptoObject(mac)
}
