package app.coords

import android.Manifest
import com.miberen.mapapp.StringIds

/**
 * Title and message string resources that explain why the app asks for a permission; -1 for a
 * permission without them.
 */
object PermissionLabels {

    fun getTitleResId(permission: String): Int = when (permission) {
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> StringIds.permissionStorageTitle
        Manifest.permission.ACCESS_FINE_LOCATION -> StringIds.permissionLocationTitle
        else -> -1
    }

    fun getMessageResId(permission: String): Int = when (permission) {
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> StringIds.permissionStorageMessage
        Manifest.permission.ACCESS_FINE_LOCATION -> StringIds.permissionLocationMessage
        else -> -1
    }
}
