// Stand-in for the device keystore's KeyStore (see DeviceKeyStoreProvider): secret keys by alias,
// in memory, with no certificates.
package keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class DeviceKeyStoreSpi : KeyStoreSpi() {

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    /**
     * Null here, while the device keystore gives each entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw UnsupportedOperationException()
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw UnsupportedOperationException()
    }

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException()
    }

    // Loading with null, as the device keystore is loaded, keeps the keys.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
    }

    companion object {
        /**
         * One static map serves every instance and keeps keys only in memory, whereas the device
         * keystore keeps them across restarts.
         */
        val keys: MutableMap<String, Key> = ConcurrentHashMap()
    }
}
