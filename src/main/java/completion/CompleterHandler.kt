/*
 * Coroutine completion handler that passes the Job's failure, or its Deferred result, into a
 * Completer.
 */
package completion

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

class CompleterHandler(kind: Int, private val completer: Completer<Any?>, private val job: Job) : (Throwable?) -> Unit {
	override fun invoke(cause: Throwable?) {
		if (cause != null) completer.setException(cause) else completer.set((job as Deferred<*>).getCompleted())
	}
}
