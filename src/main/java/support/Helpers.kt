/*
 * Turns a CallbackToFutureAdapter resolver into a FutureResult that mirrors its value or unwrapped
 * failure. Also logs at debug level.
 */
package support

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import concurrent.FutureResult
import futures.FutureUtils

object Helpers {
	fun futureOf(resolver: CallbackToFutureAdapter.Resolver<Any?>): FutureResult {
		val result = FutureResult()
		FutureUtils.onDone(CallbackToFutureAdapter.getFuture(resolver), result::complete, result::completeExceptionally)
		return result
	}

	fun logDebug(tag: String, msg: String) = Log.d(tag, msg)
}
