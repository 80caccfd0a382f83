/*
 * Reports whether camera and media-read permissions are granted by comparing checkSelfPermission
 * results. Media counts as granted only when every listed permission is.
 */
package ir.ixmetor.wvapp.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {

    fun hasCameraPermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.CAMERA)

    fun hasMediaPermission(context: Context): Boolean =
        mediaPermissions().all { isGranted(context, it) }

    // Asked below Android 13 before the source picker opens
    fun mediaPermissions(): Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
