/*
 * Stateless Android helpers gathered in one object, with one shared field, appContext, which must
 * be assigned before getCachePath is called. The crypto helpers either unwrap a CryptoHolder into
 * a platform BiometricPrompt.CryptoObject or build a holder around a freshly generated keystore
 * AES cipher. Bitmap helpers check the bitmap, pick a compression format and return the result as
 * a base64 data URI. Wrappers around file, executor and package-manager calls catch any Throwable
 * and log or drop it. The remaining helpers turn nested maps into sorted form, describe exceptions
 * as three-item lists and measure recycler scroll extents.
 */
package app.util

import crypto.CryptoHolder
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.os.Build
import android.security.identity.IdentityCredential
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import logging.LogUtils
import biometric.CryptoObjectFactory
import biometric.IdentityCryptoFactory
import biometric.KeyStoreHelper
import settings.LoggerConfig
import config.Config
import recycler.LayoutHost
import recycler.RecyclerState
import recycler.ViewLayoutParams
import compat.PackageManagerFlags
import scroll.EdgeHelper
import errors.ExceptionWithData
import kotlin.math.min

object AndroidUtils {

    /**
     * Set by the app; getCachePath reads it, and reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    /**
     * Provider name passed to both KeyStore.getInstance and KeyGenerator.getInstance in
     * createFakeCryptoWrapper, so the key is created in and read back from the same store.
     */
    const val AND_KEY_STORE: String = "AndroidKeyStore"
    /**
     * Alias under which createFakeCryptoWrapper generates its AES key and then looks it up again.
     */
    const val KEY_ALIAS: String = "androidxBiometric"

    /**
     * Returns a CryptoObject for the first non-null primitive in the fixed order cipher,
     * signature, mac, identity credential, and ignores any later ones in the same holder. A null
     * holder, or a holder with nothing set, gives null.
     */
    fun toCryptoObject(holder: CryptoHolder?): CryptoObject? {

        if (holder == null) {
            return null
        }

        // Find the correct CryptoObject.
        val cipher = holder.cipher as Cipher?

        if (cipher != null) {
            return CryptoObjectFactory.fromCipher(cipher)
        }

        val signature = holder.signature as Signature?

        if (signature != null) {
            return CryptoObjectFactory.fromSignature(signature)
        }

        val mac = holder.mac as Mac?

        if (mac != null) {
            return CryptoObjectFactory.fromMac(mac)
        }

        // IdentityCredential exists only on API 30 and up, so on older devices a holder carrying
        // only a credential yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val identityCredential = holder.identityCredential as IdentityCredential?

            if (identityCredential != null) {
                return IdentityCryptoFactory.fromIdentityCredential(identityCredential)
            }
        }

        return null
    }

    /**
     * Picks the lossy WebP constant where it exists and delegates to bitmapToDataUri; a recycled
     * or zero-sized bitmap returns null before any encoding.
     */
    fun bitmapToWebpDataUri(bitmap: Bitmap): String? {
        if (!isBitmapValid(bitmap)) return null

        // WEBP is deprecated from API 30 in favour of the explicit lossy and lossless constants,
        // so the newer constant is used when available.
        val webpFormat: CompressFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CompressFormat.WEBP_LOSSY else CompressFormat.WEBP

        return bitmapToDataUri(bitmap, webpFormat)

    }

    /**
     * Compresses at quality 30 into memory and wraps the base64 text as
     * data:image/<ext>;base64,... For example, a PNG request yields a string starting with
     * data:image/png;base64, followed by the encoded bytes on one line.
     */
    fun bitmapToDataUri(bitmap: Bitmap, format: CompressFormat): String? {
        if (!isBitmapValid(bitmap)) return null

        // Below API 30 both locals equal WEBP, which the when has already matched, so the else
        // branch only matters for the newer WebP constants.
        val webpLossy: CompressFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CompressFormat.WEBP_LOSSY else CompressFormat.WEBP
        val webpLossless: CompressFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CompressFormat.WEBP_LOSSLESS else CompressFormat.WEBP

        val extension = when (format) {
            CompressFormat.JPEG -> "jpeg"
            CompressFormat.WEBP -> "webp"
            CompressFormat.PNG  -> "png"

            else -> {
                val isWebp: Boolean = (format == webpLossy) || (format == webpLossless)

                if (isWebp) "webp" else "jpeg"
            }
        }

        // Pre-size the buffer to avoid reallocations.
        val byteArrayOut: ByteArrayOutputStream = ByteArrayOutputStream(bitmap.allocationByteCount)

        // use closes the stream when the block exits, including through the return inside it.
        byteArrayOut.use {
            bitmap.compress(format, 30, byteArrayOut)

            // NO_WRAP keeps the data URI on one line; DEFAULT would insert a line break every 76 characters.
            val base64Str: String? = Base64.encodeToString(byteArrayOut.toByteArray(), Base64.NO_WRAP)

            return if (base64Str != null) "data:image/$extension;base64,$base64Str" else null
        }
    }

    /**
     * Returns whether the file exists, and treats any Throwable from the check as absent after
     * logging it through the config's logger.
     */
    fun fileExistsSafely(file: File, config: Config): Boolean {
        return try {
            file.exists()
        } catch (error: Throwable) {
            config.logger.log("Error deleting the file ${file.name}: $error.")
            false
        }

    }


    /**
     * Hands the command to the executor and silently drops anything thrown, for example a
     * RejectedExecutionException, so callers never see a failure and the command may not run.
     */
    fun executeSafely(executor: Executor, command: Runnable) {
        try {
            executor.execute(command)
        } catch (ignored: Throwable) {

        }
    }

    /**
     * Joins the cache directory and the name with a slash; the name is not checked, so a name
     * containing slashes points into a subdirectory.
     */
    fun getCachePath(filename: String): String {
        return "${appContext.cacheDir}/$filename"
    }

    /**
     * The boolean result of delete is ignored; only a thrown Throwable is logged.
     */
    fun deleteFileSafely(file: File, config: LoggerConfig) {
        try {
            file.delete()
        } catch (error: Throwable) {
            config.logger.log("Error deleting the file ${file.name}: $error.")
        }
    }

    /**
     * Reads this app's own PackageInfo, and returns null after logging through LogUtils if the
     * package manager throws.
     */
    fun getPackageInfoSafely(context: Context, config: Config): PackageInfo? {
        return try {
            // API 33 added a getPackageInfo overload that takes a flags object, so newer devices
            // use the flags from PackageManagerFlags and older ones pass plain 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Package manager flags
              context.packageManager.getPackageInfo(context.packageName, PackageManagerFlags.packageInfoFlags())
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (error: Throwable) {
            LogUtils.logError("Error getting package info: ", error, '.', config.logger)
            null
        }
    }

    fun isViewTreeAlive(view: View): Boolean {
        val observer: ViewTreeObserver? = view.viewTreeObserver

        return observer != null && observer.isAlive
    }

    /**
     * True only when the view tree observer is alive and the view is attached to a window; both
     * must hold.
     */
    fun isViewAttached(view: View): Boolean {
        return isViewTreeAlive(view) && view.isAttachedToWindow
    }

    /**
     * From API 28 the long code also carries the major version in its high bits; before that only
     * the int code exists, and it is widened to Long.
     */
    fun getVersionCodeLong(packageInfo: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Treats timeouts, unknown hosts, interrupted IO and any exception whose message is exactly
     * "Canceled" as a cancellation; a null message fails the text check.
     */
    fun isCanceledException(e: IOException): Boolean {
        return e is SocketTimeoutException || e is UnknownHostException
                || e.message.contentEquals("Canceled") || e is InterruptedIOException
    }

    /**
     * Combines the bundles named by filterKeys from repoHolders. With no base bundle, null keys
     * give null, one key returns that repository entry itself (possibly null), and several keys
     * merge into a new bundle in key order, so keys ["a","b"] give a fresh bundle with a merged
     * first and then b. With a base bundle, each keyed entry is merged into it in place and the
     * same instance is returned. An empty key array returns bHolder unchanged, which is null when
     * no base was given.
     */
    fun mergeHolders(bHolder: ValueBundle?, filterKeys: Array<String>?, repoHolders: Map<String, ValueBundle?>): ValueBundle? {
        if (bHolder == null) {

            if (filterKeys == null) {
                return null
            }

            if (filterKeys.size == 1) {
                // This is the repository's own object, not a copy, so a caller that changes the
                // result also changes the repository entry.
                return repoHolders[filterKeys[0]]
            }

            if (filterKeys.size > 1) {
                val newHold: ValueBundle = ValueBundle()

                for (i in filterKeys) {
                    newHold.merge(repoHolders[i])

                }
                return newHold

            }

        } else if (filterKeys != null) {
            // Merging changes bHolder itself; the one-key and many-key branches have the same
            // effect.
            if (filterKeys.size == 1) {
                bHolder.merge(repoHolders[filterKeys[0]])

            } else if (filterKeys.size > 1) {
                for (i in filterKeys) {
                    bHolder.merge(repoHolders[i])
                }
            }

        }

        return bHolder
    }




    /**
     * Reads the metrics from the given context's resources rather than from appContext.
     */
    fun getDisplayMetrics2(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }


    /**
     * Returns 0 when no children are laid out, there are no items, or either boundary child is
     * missing.
     */
    fun computeScrollExtent(state: RecyclerState, orientationHelper: EdgeHelper, startChild: View?, endChild: View?, layoutState: LayoutHost, smoothScrollbarEnabled: Boolean): Int {
        if (layoutState.childCount() == 0 || state.itemCount() == 0 || startChild == null || endChild == null) {
            return 0
        }

        if (!smoothScrollbarEnabled) {
            // Child positions can't be read from these layout params; this path always fails.
            startChild.layoutParams as ViewLayoutParams
            throw NullPointerException()
        }

        // Pixel span from the start child's decorated start to the end child's decorated end,
        // capped at the helper's total space: start 20, end 900 and total space 800 give min(800,
        // 880) = 800.
        val extent: Int = orientationHelper.decoratedEnd(endChild) - orientationHelper.decoratedStart(startChild)

        return min(orientationHelper.totalSpace(), extent)
    }

    fun computeScrollOffset(state: RecyclerState, orientationHelper: EdgeHelper, startChild: View?, endChild: View?, layoutState: LayoutHost, smoothScrollbarEnabled: Boolean): Int {
        if (layoutState.childCount() == 0 || state.itemCount() == 0 || startChild == null || endChild == null) {
            return 0
        }

        if (!smoothScrollbarEnabled) {
            return state.itemCount()
        }

        // Child positions can't be read from these layout params; this path always fails.
        orientationHelper.decoratedEnd(endChild)
        orientationHelper.decoratedStart(startChild)
        startChild.layoutParams as ViewLayoutParams
        throw NullPointerException()
    }


    /**
     * Generates an AES key in the Android keystore under KEY_ALIAS for encryption and decryption,
     * with CBC mode and PKCS7 padding, then initialises a matching cipher for encryption and wraps
     * it in a CryptoHolder. Each listed checked exception is logged as a warning and turns into a
     * null result; exceptions outside that list propagate.
     */
    fun createFakeCryptoWrapper(): CryptoHolder? {
        try {
            val keyStore: KeyStore = KeyStore.getInstance(AND_KEY_STORE)
            // The Android keystore must be loaded, with a null parameter, before entries can be
            // read.
            keyStore.load(null)

            val keySpecBuilder: KeyGenParameterSpec.Builder = KeyStoreHelper.newSpecBuilder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT);

            KeyStoreHelper.setBlockModeCbc(keySpecBuilder);
            KeyStoreHelper.setPaddingPkcs7(keySpecBuilder);

            // The transformation built below must match the block mode and padding allowed on the
            // spec, or cipher.init rejects the key.
            val keyGenerator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AND_KEY_STORE)

            val keySpec: KeyGenParameterSpec = KeyStoreHelper.buildSpec(keySpecBuilder)

            KeyStoreHelper.initKeyGenerator(keyGenerator, keySpec)
            keyGenerator.generateKey()

            // Read back by alias; keystore-backed keys take no password, so null is passed.
            val key: SecretKey? = keyStore.getKey(KEY_ALIAS, null) as SecretKey?

            val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            cipher.init(Cipher.ENCRYPT_MODE, key)

            return CryptoHolder(cipher)
        } catch (e: NoSuchPaddingException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: NoSuchAlgorithmException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: CertificateException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: KeyStoreException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: InvalidKeyException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: InvalidAlgorithmParameterException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: UnrecoverableKeyException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: IOException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        } catch (e: NoSuchProviderException) {
            Log.w("CryptoObjectUtils", "Failed to create fake crypto object.", e)
        }
        return null
    }

    /**
     * Copies the map into a TreeMap, so keys come out in natural String order, and normalizes each
     * value; for example {"b":1,"a":2} becomes {a=2, b=1}.
     */
    fun toSortedMap(map: Map<String, Any?>): TreeMap<String, Any?> {
        val sortedMap: TreeMap<String, Any?> = TreeMap<String, Any?>()

        for ((key: String, value: Any?) in map) {
            sortedMap[key] = normalizeValue(value)
        }

        return sortedMap
    }

    // Recursively turns nested maps into sorted maps and lists or arrays into lists.
    fun normalizeValue(value: Any?): Any? {

        // Entries whose key is not a String are dropped before sorting, so {1:"x","k":"y"} becomes
        // {k=y}.
        if (value is Map<*, *>) {

            val stringKeyed: LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>()

            for (element: Map.Entry<*, *> in value.entries) {

                if (element.key !is String) {
                    continue
                }

                stringKeyed.put(element.key as String, element.value)
            }

            return toSortedMap(stringKeyed)
        }

        if (value is List<*>) {

            val arrayList = ArrayList<Any?>(value.size)

            for (item in value) {
                arrayList.add(normalizeValue(item))
            }

            return arrayList
        }

        // Only object arrays match Array<*>; primitive arrays such as IntArray fall through and
        // are returned unchanged.
        if (value is Array<*>) {

            val arrayList = ArrayList<Any?>(value.size)

            for (item in value) {
                arrayList.add(normalizeValue(item))
            }

            return arrayList
        }

        // Any other value, including null, is returned as it is.
        return value
    }


    /**
     * Always returns three items. For ExceptionWithData they are its code, its message and null.
     * For any other throwable they are its toString text, its simple class name, and one string
     * holding the cause and the full stack trace.
     */
    fun describeThrowable(error: Throwable): ArrayList<Any?> {
        val details = ArrayList<Any?>(3)

        if (error is ExceptionWithData) {
            details.add(error.code)
            details.add(error.message)
            details.add(null)
        } else {
            details.add(error.toString())
            details.add(error.javaClass.simpleName)

            val cause = error.cause
            val stack = Log.getStackTraceString(error)
            details.add("Cause: $cause, Stacktrace: $stack")

        }

        return details
    }


    /**
     * Zero width or height also counts as invalid; both data URI helpers check this first and
     * return null on failure.
     */
    fun isBitmapValid(bitmap: Bitmap): Boolean {
        // If the Bitmap handle has been recycled, it is useless.
        return !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0;
    }
}
