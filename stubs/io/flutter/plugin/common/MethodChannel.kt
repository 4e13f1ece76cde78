// Stand-in for Flutter's method channel, keyed by channel name.
package io.flutter.plugin.common

class MethodCall(val method: String)

class MethodChannel(val name: String) {
	fun setMethodCallHandler(handler: MethodCallHandler?) {
		// Kept in a static map, not on Flutter's messenger.
		handlers[name] = handler
	}

	fun interface MethodCallHandler {
		fun onMethodCall(method: MethodCall, result: Result)
	}

	interface Result {
		fun success(result: Any?)
		fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
		fun notImplemented()
	}

	companion object {
		val handlers = HashMap<String, MethodCallHandler?>()
	}
}
