package completion

import androidx.concurrent.futures.k_2
import jobs.DeferredJob
import jobs.Job

class CompleterHandler(kind: Int, private val completer: k_2, private val job: Job) : (Throwable?) -> Unit {
	override fun invoke(cause: Throwable?) {
		if (cause != null) completer.setException(cause) else completer.set((job as DeferredJob).getCompleted())
	}
}
