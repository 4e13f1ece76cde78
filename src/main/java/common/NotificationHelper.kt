/*
 * Posts one notification under a fixed id. On Android O and later it first creates the channel,
 * which those versions require. The NotificationManager is fetched once and then cached.
 */
package common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import camera.CameraUseCase
import lazyvalue.LazyValue
import notifyutil.ChannelHelper

class NotificationHelper(private val context: Context) {
	val manager = LazyValue { context.getSystemService(Context.NOTIFICATION_SERVICE) }

	fun showNotification() {
		val manager = manager.get() as NotificationManager
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists leaves the existing channel in place.
			manager.createNotificationChannel(
				NotificationChannel(ChannelHelper.CHANNEL_ID, "Money Manager", NotificationManager.IMPORTANCE_DEFAULT)
			)
			Notification.Builder(context, ChannelHelper.CHANNEL_ID)
		} else {
			Notification.Builder(context)
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Money Manager")
		// Because the id is fixed, a repeat call replaces the earlier notification instead of
		// adding a second one.
		manager.notify(227381890, builder.build())
	}
}

class EffectUseCase : CameraUseCase()
