/*
 * Exercises AndroidUtils helpers under Robolectric: crypto-object wrapping, bitmap data URIs,
 * guarded file, executor and package calls, view attachment, cancellation checks, bundle merging,
 * recycler scroll maths, sorted maps and throwable descriptions. The "safely" helpers log through
 * a Config whose Logger is tagged UtilsTest, and logged() reads that tag back from ShadowLog.
 * Several cases force a failure, such as a File whose exists() throws, to check that the helper
 * gives false or null instead of throwing.
 */
package app.util

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.view.View
import android.widget.FrameLayout
import config.Config
import crypto.CryptoHolder
import errors.ExceptionWithData
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.Security
import java.util.concurrent.RejectedExecutionException
import javax.crypto.Cipher
import javax.crypto.Mac
import keystore.DeviceKeyStoreProvider
import logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import recycler.LayoutHost
import recycler.RecyclerState
import recycler.ViewLayoutParams
import scroll.EdgeHelper

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val config = Config(Logger("UtilsTest"))

    private fun logged(): String = ShadowLog.getLogsForTag("UtilsTest").joinToString { it.msg }

    @Test
    fun cryptoObjectTakesTheFirstPrimitiveSet() {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val mac = Mac.getInstance("HmacSHA256")
        // With both a cipher and a mac the cipher is chosen, and a holder with neither, or null,
        // gives null.
        assertSame(cipher, AndroidUtils.toCryptoObject(CryptoHolder(cipher, mac = mac))!!.cipher)
        assertSame(mac, AndroidUtils.toCryptoObject(CryptoHolder(mac = mac))!!.mac)
        assertNull(AndroidUtils.toCryptoObject(CryptoHolder()))
        assertNull(AndroidUtils.toCryptoObject(null))
    }

    @Test
    fun fakeCryptoWrapperNeedsTheDeviceKeyStore() {
        // With no AndroidKeyStore provider the wrapper cannot be made: the result is null and a
        // line is logged under CryptoObjectUtils.
        Security.removeProvider("AndroidKeyStore")
        assertNull(AndroidUtils.createFakeCryptoWrapper())
        assertTrue(ShadowLog.getLogsForTag("CryptoObjectUtils").isNotEmpty())

        Security.addProvider(DeviceKeyStoreProvider())
        val cipher = AndroidUtils.createFakeCryptoWrapper()!!.cipher as Cipher
        assertEquals("AES/CBC/PKCS7Padding", cipher.algorithm)
        // Three bytes pad out to one 16-byte AES block.
        assertEquals(16, cipher.doFinal(ByteArray(3)).size)
    }

    @Test
    fun bitmapsBecomeDataUris() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        assertTrue(AndroidUtils.bitmapToWebpDataUri(bitmap)!!.startsWith("data:image/webp;base64,"))
        assertTrue(AndroidUtils.bitmapToDataUri(bitmap, CompressFormat.PNG)!!.startsWith("data:image/png;base64,"))
        // Distinct pixels make the PNG's Base64 text long, so the test shows that the encoding
        // inserts no line breaks.
        val large = Bitmap.createBitmap(IntArray(64 * 64) { it * 2654435761L.toInt() }, 64, 64, Bitmap.Config.ARGB_8888)
        assertFalse(AndroidUtils.bitmapToDataUri(large, CompressFormat.PNG)!!.contains('\n'))
        bitmap.recycle()
        // The helper must return null for a recycled bitmap rather than throw.
        assertNull(AndroidUtils.bitmapToDataUri(bitmap, CompressFormat.PNG))
    }

    @Test
    fun filesAreCheckedAndDeletedSafely() {
        val file = File.createTempFile("utils", ".txt")
        assertTrue(AndroidUtils.fileExistsSafely(file, config))
        AndroidUtils.deleteFileSafely(file, config)
        assertFalse(AndroidUtils.fileExistsSafely(file, config))

        // An exists() that throws SecurityException must read as false, and the log line must
        // carry the path and the exception.
        val broken = object : File("broken.txt") {
            override fun exists(): Boolean = throw SecurityException("denied")
        }
        assertFalse(AndroidUtils.fileExistsSafely(broken, config))
        assertTrue(logged().contains("broken.txt: java.lang.SecurityException: denied"))
    }

    @Test
    fun executeSafelySwallowsRejection() {
        var ran = false
        AndroidUtils.executeSafely({ it.run() }, { ran = true })
        // A RejectedExecutionException from the executor is swallowed; the first call, with a
        // direct executor, shows that the task itself runs.
        AndroidUtils.executeSafely({ throw RejectedExecutionException() }, { })
        assertTrue(ran)
    }

    @Test
    fun cachePathAndDisplayMetricsComeFromTheContext() {
        AndroidUtils.appContext = app
        assertEquals("${app.cacheDir}/a.txt", AndroidUtils.getCachePath("a.txt"))
        assertSame(app.resources.displayMetrics, AndroidUtils.getDisplayMetrics2(app))
    }

    @Test
    fun packageInfoAndVersionCode() {
        assertEquals(app.packageName, AndroidUtils.getPackageInfoSafely(app, config)!!.packageName)
        val info = PackageInfo()
        // With high word 3 and low word 5, the full long, 12884901893, must come back, not only
        // the low 5.
        info.longVersionCode = (3L shl 32) + 5
        assertEquals((3L shl 32) + 5, AndroidUtils.getVersionCodeLong(info))

        // A context naming a package that is not installed makes the lookup fail with
        // NameNotFoundException, which gives null and a log line.
        val unknown = object : ContextWrapper(app) {
            override fun getPackageName() = "no.such.package"
        }
        assertNull(AndroidUtils.getPackageInfoSafely(unknown, config))
        assertTrue(logged().startsWith("Error getting package info: android.content.pm.PackageManager\$NameNotFoundException"))
    }

    @Test
    fun viewIsAttachedOnlyInAWindow() {
        val view = View(app)
        // A fresh view counts as alive but not attached; it reads as attached only once an
        // activity's window holds it.
        assertTrue(AndroidUtils.isViewTreeAlive(view))
        assertFalse(AndroidUtils.isViewAttached(view))
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        assertTrue(AndroidUtils.isViewAttached(view))
    }

    @Test
    fun canceledExceptions() {
        assertTrue(AndroidUtils.isCanceledException(SocketTimeoutException()))
        // A SocketTimeoutException counts, as does an IOException with the message Canceled;
        // another message or none does not.
        assertTrue(AndroidUtils.isCanceledException(IOException("Canceled")))
        assertFalse(AndroidUtils.isCanceledException(IOException("Closed")))
        assertFalse(AndroidUtils.isCanceledException(IOException()))
    }

    @Test
    fun holdersMergeInKeyOrder() {
        val a = ValueBundle().apply { values["x"] = 1; values["y"] = 1 }
        val b = ValueBundle().apply { values["y"] = 2 }
        val repo = mapOf("a" to a, "b" to b)
        // Bundles merge in key order, so b's y=2 overrides a's y=1, and the unknown key none is
        // skipped.
        assertEquals(mapOf("x" to 1, "y" to 2), AndroidUtils.mergeHolders(null, arrayOf("a", "b", "none"), repo)!!.values)
        // One match returns that same bundle, no keys give null, and a given base receives the
        // merge and is returned.
        assertSame(b, AndroidUtils.mergeHolders(null, arrayOf("b"), repo))
        assertNull(AndroidUtils.mergeHolders(null, arrayOf(), repo))
        val base = ValueBundle()
        assertSame(base, AndroidUtils.mergeHolders(base, arrayOf("b"), repo))
        assertEquals(mapOf("y" to 2), base.values)
    }

    @Test
    fun scrollExtentAndOffset() {
        val group = FrameLayout(app)
        val start = View(app)
        val end = View(app)
        group.addView(start)
        group.addView(end)
        group.layout(0, 0, 100, 800)
        start.layout(0, 0, 100, 600)
        end.layout(0, 600, 100, 1200)
        val host = LayoutHost(group)
        val edges = EdgeHelper(group)
        // Start spans 0 to 600 and end 600 to 1200 in an 800-tall group; with five items the
        // extent is expected to be the group's 800, with none 0.
        assertEquals(800, AndroidUtils.computeScrollExtent(RecyclerState(5), edges, start, end, host, true))
        assertEquals(0, AndroidUtils.computeScrollExtent(RecyclerState(0), edges, start, end, host, true))
        assertEquals(5, AndroidUtils.computeScrollOffset(RecyclerState(5), edges, start, end, host, false))
        // With plain ViewLayoutParams on start, the call with the last flag true throws
        // NullPointerException.
        start.layoutParams = ViewLayoutParams(100, 600)
        assertThrows(NullPointerException::class.java) { AndroidUtils.computeScrollOffset(RecyclerState(5), edges, start, end, host, true) }
    }

    @Test
    fun mapsAreSortedAtEveryLevel() {
        // Nested maps are sorted too: the non-string key 5 is dropped, and the array prints as
        // [1].
        val sorted = AndroidUtils.toSortedMap(mapOf("b" to 1, "a" to mapOf("d" to arrayOf(1), "c" to listOf(2), 5 to "dropped")))
        assertEquals(listOf("a", "b"), sorted.keys.toList())
        assertEquals("{c=[2], d=[1]}", sorted["a"].toString())
    }

    @Test
    fun throwablesAreDescribed() {
        // An ExceptionWithData gives its two values and then null.
        assertEquals(listOf("E1", "boom", null), AndroidUtils.describeThrowable(ExceptionWithData("E1", "boom")))
        val details = AndroidUtils.describeThrowable(RuntimeException("x", IOException("io")))
        // Other throwables give toString(), the simple class name, and then a text starting with
        // the cause followed by the stack trace.
        assertEquals(listOf("java.lang.RuntimeException: x", "RuntimeException"), details.subList(0, 2))
        assertTrue((details[2] as String).startsWith("Cause: java.io.IOException: io, Stacktrace: java.lang.RuntimeException: x"))
    }
}
