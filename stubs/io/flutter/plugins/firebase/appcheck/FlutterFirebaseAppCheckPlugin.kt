// Stand-in for FlutterFire's App Check plugin answering a token request.
package io.flutter.plugins.firebase.appcheck

import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel

class FlutterFirebaseAppCheckPlugin {
	companion object {
		fun answerToken(plugin: FlutterFirebaseAppCheckPlugin, result: MethodChannel.Result, task: Task<*>) {
			if (task.isSuccessful) result.success(task.result) else result.error("firebase_app_check", task.exception?.message, null)
		}
	}
}
