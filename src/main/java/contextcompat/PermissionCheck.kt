/*
 * Thin pass-through that returns PERMISSION_GRANTED or PERMISSION_DENIED for one permission.
 */
package contextcompat

import android.content.Context

object PermissionCheck {
	fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
