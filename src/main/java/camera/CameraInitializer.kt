/*
 * Checks that the CameraManager lists at least one camera, with InitTask retrying on failure. Each
 * failed try posts a fresh InitTask to the same executor with attempt one higher. Once attempt
 * reaches 3 or 5000 ms have passed since startMs, the Completer fails with the last exception.
 */
package camera

import android.content.Context
import android.graphics.PointF
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameraimpl.UpdateSource
import gl.InputFormat
import java.util.concurrent.Executor

class CameraInitializer(val executor: Executor) {
	fun initialize(context: Context) {
		val ids = (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList
		// An empty list throws IllegalStateException, which InitTask catches.
		check(ids.isNotEmpty()) { "No camera available" }
	}
}

class InitTask(
	private val initializer: CameraInitializer,
	private val context: Context,
	private val executor: Executor,
	private val attempt: Int,
	private val completer: Completer<Any?>,
	private val startMs: Long
) : Runnable {
	override fun run() {
		try {
			initializer.initialize(context)
			completer.set(null)
		} catch (e: Exception) {
			// Starting from attempt 0, at most four tries run (attempts 0 to 3). elapsedRealtime
			// is monotonic, so wall-clock changes do not stretch the window.
			if (attempt < 3 && SystemClock.elapsedRealtime() - startMs < 5000) {
				// With a direct executor, the retry runs nested inside this call.
				executor.execute(InitTask(initializer, context, executor, attempt + 1, completer, startMs))
			} else {
				completer.setException(e)
			}
		}
	}
}

open class CameraUseCase : UpdateSource

class MeteringAction(val points: List<PointF>)

fun interface PendingAction {
	fun perform()
}

class SurfaceRequestHandle(val format: InputFormat)

class TransformationDetails(val requestsYuv: Boolean)

fun interface TransformationObserver {
	fun onTransformationChanged(details: TransformationDetails)
}
