/*
 * Answers permission requests at once without a dialog: with allow true it first grants them in
 * Robolectric's shadow application, so later checkSelfPermission calls pass too, then reports
 * GRANTED for each; with allow false it reports DENIED and grants nothing.
 */
package com.lantaren

import android.app.Activity
import android.content.pm.PackageManager
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import org.robolectric.Shadows.shadowOf

/** React Native's activity as the modules see it: it asks the user, and [allow] is the answer. */
class PermissionHostActivity : Activity(), PermissionAwareActivity {
  var allow = true

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    if (allow) shadowOf(application).grantPermissions(*permissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    listener?.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { result })
  }
}
