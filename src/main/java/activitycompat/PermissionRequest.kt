/*
 * Forwards a runtime permission request straight to Activity.requestPermissions.
 */
package activitycompat

import android.app.Activity

object PermissionRequest {
	fun request(activity: Activity, permissions: Array<String>, requestCode: Int) = activity.requestPermissions(permissions, requestCode)
}
