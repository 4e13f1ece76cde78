/*
 * Activity that registers the notifications MethodChannel handler on create. It answers the
 * pending permission result with whether the first permission was granted, then clears it.
 */
package com.freeman.moneymanager

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import app.channel.MultiCallbackHandler
import common.NotificationHelper
import io.flutter.plugin.common.MethodChannel

class MainActivity : Activity() {
	var pendingPermissionResult: MethodChannel.Result? = null
	val permissionRequestCode = 1001

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		MethodChannel("com.freeman.moneymanager/notifications")
			.setMethodCallHandler(MultiCallbackHandler(6, this, NotificationHelper(this)))
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == permissionRequestCode) {
			// An empty grantResults gives firstOrNull null and so answers false. Results with
			// other request codes are ignored.
			pendingPermissionResult?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
			pendingPermissionResult = null
		}
	}
}
