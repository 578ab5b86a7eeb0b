package biometric

import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.security.identity.IdentityCredential

/**
 * Kept apart from [CryptoObjectFactory] because IdentityCredential exists only from API 30.
 */
object IdentityCryptoFactory {

    /**
     * The IdentityCredential constructor of CryptoObject is deprecated; the warning is suppressed
     * only here.
     */
    @Suppress("DEPRECATION")
    fun fromIdentityCredential(identityCredential: IdentityCredential): CryptoObject = CryptoObject(identityCredential)
}
