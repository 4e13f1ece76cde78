/*
 * Shared notification channel id; cleanUp deletes that channel.
 */
package notifyutil

import android.app.NotificationManager

object ChannelHelper {
	const val CHANNEL_ID = "money_manager"

	fun cleanUp(manager: NotificationManager) = manager.deleteNotificationChannel(CHANNEL_ID)
}
