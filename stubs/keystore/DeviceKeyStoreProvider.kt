// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
// and an AES KeyGenerator that keep generated keys in memory by their keystore alias. A test or
// the example installs it with Security.addProvider, as the device has it installed.
package keystore

import java.security.Provider

class DeviceKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {

    init {
        put("KeyStore.AndroidKeyStore", DeviceKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", DeviceAesKeyGenerator::class.java.name)
    }
}
