package support

import android.util.Log
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.l_2
import concurrent.FutureResult

object Helpers {
	fun futureOf(resolver: l_2): FutureResult {
		val completer = k_2(FutureResult())
		try {
			resolver.k(completer)
		} catch (e: Exception) {
			completer.setException(e)
		}
		return completer.future
	}

	fun logDebug(tag: String, msg: String) = Log.d(tag, msg)
}
