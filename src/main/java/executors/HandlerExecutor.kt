/*
 * Executors: one posts to an Android Handler and can delay, one is a single-thread serial
 * executor, and the factories build main-thread and inline executors.
 */
package executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class HandlerExecutor(private val handler: Handler) : Executor {
	override fun execute(command: Runnable) {
		handler.post(command)
	}

	/**
	 * postDelayed returns false when the handler's looper is quitting.
	 */
	fun schedule(r: Runnable, delayMillis: Long) = handler.postDelayed(r, delayMillis)
}

class SerialExecutor : Executor by Executors.newSingleThreadExecutor()

object CameraXExecutors {
	fun mainThreadExecutor() = HandlerExecutor(Handler(Looper.getMainLooper()))

	/**
	 * Runs each command immediately on the caller's thread.
	 */
	fun directExecutor() = Executor { it.run() }
}
