/*
 * Future helpers. FailedFuture completes when it is built, normally or exceptionally depending on
 * kind. wrap copies one future's outcome into a new one. onDone forwards a ListenableFuture's
 * value, or its unwrapped failure, to two callbacks. TimeoutResolver settles with null and cancels
 * the source if the source is not done in time.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import concurrent.FutureResult
import executors.HandlerExecutor
import java.util.concurrent.ExecutionException

fun interface AsyncTransform {
	fun apply(input: Any?): FutureResult
}

class FailedFuture(value: Any?, kind: Int) : FutureResult() {
	init {
		// Kind 1 needs a Throwable value and fails; every other kind completes normally with the
		// value.
		if (kind == 1) completeExceptionally(value as Throwable) else complete(value)
	}
}

object FutureUtils {
	fun immediateFuture(v: Any?) = FailedFuture(v, 0)

	fun wrap(f: FutureResult): FutureResult {
		val wrapped = FutureResult()
		// If f is already done, the copy happens right here.
		f.whenComplete { v, t -> if (t != null) wrapped.completeExceptionally(t) else wrapped.complete(v) }
		return wrapped
	}

	/**
	 * Runnable::run runs the listener on whichever thread completes the future, or at once if it
	 * is already done.
	 */
	fun onDone(future: ListenableFuture<*>, set: (Any?) -> Unit, fail: (Throwable) -> Unit) = future.addListener({
		try {
			set(future.get())
		} catch (e: Exception) {
			// An ExecutionException is unwrapped to its cause. A cancelled future throws
			// CancellationException, which is passed on as it is.
			fail((e as? ExecutionException)?.cause ?: e)
		}
	}, Runnable::run)
}

class TimeoutResolver(kind: Int, private val millis: Long, private val future: ListenableFuture<*>, private val executor: HandlerExecutor) : CallbackToFutureAdapter.Resolver<Any?> {
	override fun attachCompleter(triggerFuture: CallbackToFutureAdapter.Completer<Any?>): Any? {
		FutureUtils.onDone(future, triggerFuture::set, triggerFuture::setException)
		executor.schedule({
			if (!future.isDone) {
				// Settling before cancelling makes the result null rather than cancellation: the
				// cancel then reaches onDone, but the completer is already set and ignores it.
				triggerFuture.set(null)
				future.cancel(true)
			}
		}, millis)
		// The tag only labels the future in its toString.
		return "TimeoutFuture[$millis ms]"
	}
}
