package futures

import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.l_2
import concurrent.FutureResult
import executors.HandlerExecutor

fun interface AsyncTransform {
	fun apply(s: Any?): FutureResult
}

class FailedFuture(value: Any?, kind: Int) : FutureResult() {
	init {
		if (kind == 1) completeExceptionally(value as Throwable) else complete(value)
	}
}

object FutureUtils {
	fun immediateFuture(v: Any?) = FailedFuture(v, 0)

	fun wrap(f: FutureResult): FutureResult {
		val wrapped = FutureResult()
		f.whenComplete { v, t -> if (t != null) wrapped.completeExceptionally(t) else wrapped.complete(v) }
		return wrapped
	}
}

class TimeoutResolver(kind: Int, private val millis: Long, private val future: FutureResult, private val executor: HandlerExecutor) : l_2 {
	override fun k(triggerFuture: k_2): Any? {
		future.whenComplete { v, t -> if (t != null) triggerFuture.setException(t) else triggerFuture.set(v) }
		executor.schedule({
			if (!future.isDone) {
				triggerFuture.set(null)
				future.cancel(true)
			}
		}, millis)
		return "TimeoutFuture[$millis ms]"
	}
}
