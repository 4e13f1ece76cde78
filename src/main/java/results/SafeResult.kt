/*
 * Wraps a MethodChannel.Result so that only the first success, error or notImplemented call
 * reaches it; later calls are dropped.
 */
package results

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class SafeResult(private val result: MethodChannel.Result) : MethodChannel.Result {
	private val answered = AtomicBoolean(false)

	/**
	 * compareAndSet keeps this rule even when answers race on different threads.
	 */
	private fun first() = answered.compareAndSet(false, true)

	override fun success(result: Any?) {
		if (first()) this.result.success(result)
	}

	override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
		if (first()) result.error(errorCode, errorMessage, errorDetails)
	}

	override fun notImplemented() {
		if (first()) result.notImplemented()
	}
}
