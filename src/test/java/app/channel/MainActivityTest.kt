/*
 * Robolectric tests of MainActivity's notifications channel, called through the handler registered
 * under the channel name. Answers records every success value, error text or notImplemented in
 * order, so each test compares one list.
 */
package app.channel

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import com.freeman.moneymanager.MainActivity
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Records each answer in call order; an error is stored as code, a space, then message.
 */
class Answers : ArrayList<Any?>(), MethodChannel.Result {
	override fun success(result: Any?) { add(result) }
	override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { add("$errorCode $errorMessage") }
	override fun notImplemented() { add("notImplemented") }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val answers = Answers()
	/**
	 * The shadow shows posted notifications and channels.
	 */
	private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

	/**
	 * Fails the test with a null error if onCreate registered no handler.
	 */
	private fun call(method: String) =
		MethodChannel.handlers["com.freeman.moneymanager/notifications"]!!.onMethodCall(MethodCall(method), answers)

	@Test
	fun showThenCancelNotification() {
		call("showNotification")
		// The notification is posted under the fixed id on the shared channel.
		assertEquals("money_manager", notifications.getNotification(227381890).channelId)
		call("cancelNotification")
		assertNull(notifications.getNotification(227381890))
		// Cancelling removes both the notification and its channel.
		assertTrue(notifications.notificationChannels.isEmpty())
		// Both calls answer success with null.
		assertEquals(listOf(null, null), answers)
	}

	@Test
	fun permissionIsAskedUnlessGranted() {
		call("requestNotificationPermission")
		// The second request cancels the first pending answer with the error recorded first in the
		// list.
		call("requestNotificationPermission")
		// Empty grants answer the second request false.
		activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
		shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
		// With the permission granted, the third call answers true.
		call("requestNotificationPermission")
		assertEquals(listOf("CANCELLED New permission request received", false, true), answers)
	}

	@Test
	fun unknownMethodAndFailingBranch() {
		// An unknown method answers notImplemented.
		call("other")
		// With a null helper, the cast fails, and the exception message is reported as error code
		// ERROR.
		MultiCallbackHandler(6, activity, null).onMethodCall(MethodCall("showNotification"), answers)
		assertEquals(listOf("notImplemented", "ERROR null cannot be cast to non-null type common.NotificationHelper"), answers)
	}
}
