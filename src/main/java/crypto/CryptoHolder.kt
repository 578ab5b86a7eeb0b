package crypto

/**
 * Holds the crypto primitive that a biometric prompt is bound to; at most one is expected to be set.
 */
class CryptoHolder(
    val cipher: Any? = null,
    val signature: Any? = null,
    val mac: Any? = null,
    val identityCredential: Any? = null
)
