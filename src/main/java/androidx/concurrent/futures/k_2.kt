package androidx.concurrent.futures

import concurrent.FutureResult
import java.util.concurrent.Executor

typealias n_2 = FutureResult

fun interface l_2 {
	fun k(triggerFuture: k_2): Any?
}

class k_2(val future: FutureResult) {
	fun set(value: Any?) = future.complete(value)

	fun setException(t: Throwable) = future.completeExceptionally(t)

	fun a(listener: Runnable, executor: Executor) {
		future.whenComplete { _, _ -> if (future.isCancelled) executor.execute(listener) }
	}
}
