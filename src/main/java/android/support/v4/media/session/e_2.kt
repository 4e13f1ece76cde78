package android.support.v4.media.session

import android.os.Handler
import android.os.Looper
import executors.HandlerExecutor
import java.util.concurrent.Executor

object e_2 {
	fun t() = HandlerExecutor(Handler(Looper.getMainLooper()))

	fun i() = Executor { it.run() }
}
