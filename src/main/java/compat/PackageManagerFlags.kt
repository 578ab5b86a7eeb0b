package compat

import android.content.pm.PackageManager

/**
 * PackageInfoFlags.of(0L) asks for package info with no optional fields.
 */
object PackageManagerFlags {

    // API 33 and up only.
    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0L)
}
