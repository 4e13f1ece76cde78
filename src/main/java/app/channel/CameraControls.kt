/*
 * Camera controls that each settle a CallbackToFutureAdapter Completer, plus TaskRunnable, which
 * picks one control by an integer kind and casts its three untyped arguments to the types that
 * kind expects. Focus/metering and zoom check their input and fail the completer on bad values
 * rather than throwing. The flash control raises window brightness and then runs a listener; in
 * TaskRunnable that listener completes the completer. SnapshotResolver turns a renderer snapshot
 * into a future's value.
 */
package app.channel

import android.app.Activity
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
import camera.MeteringAction
import cameraimpl.CaptureCallback
import cameraimpl.SessionHolder
import capture.CapturePipeline
import concurrent.FutureResult
import effect.EffectProcessor
import executors.HandlerExecutor
import executors.SerialExecutor
import gl.GlChecks
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import zoom.ZoomValue

class ScreenFlashController(private val activity: Activity, val executor: HandlerExecutor) {
	fun apply(listener: Runnable) {
		// The brightness reaches the window only once the attributes are set back on it; 1f is
		// full brightness.
		val params = activity.window.attributes
		params.screenBrightness = 1f
		activity.window.attributes = params
		// The listener runs on the calling thread, right after the brightness is applied.
		listener.run()
	}
}

class FocusMeteringControl(val executor: Executor) {
	fun startFocusAndMetering(completer: Completer<Any?>, action: MeteringAction) {
		// Both ends of 0..1 count as inside, so (0.5, 1) is kept and (2, 0) is dropped.
		val kept = action.points.filter { it.x in 0f..1f && it.y in 0f..1f }
		if (kept.isEmpty()) {
			completer.setException(IllegalArgumentException("No valid metering points"))
		} else {
			// True only when no point was dropped: keeping one of two points gives false. An empty
			// point list fails in the branch above.
			completer.set(kept.size == action.points.size)
		}
	}
}

class ZoomControl(val executor: SerialExecutor, private val minRatio: Float, private val maxRatio: Float) {
	var zoomRatio = 1f

	fun setZoomRatio(completer: Completer<Any?>, zoom: ZoomValue) {
		// Both limits are inclusive. When a ratio is rejected, zoomRatio keeps its old value.
		if (zoom.ratio !in minRatio..maxRatio) {
			completer.setException(IllegalArgumentException("Zoom ratio out of range"))
		} else {
			zoomRatio = zoom.ratio
			completer.set(null)
		}
	}
}

class SessionStarter {
	var state = "INITIALIZED"
	/**
	 * There is one future per session. openFuture returns that same future every time, and
	 * onConfigured completes it with null; any later completion is ignored.
	 */
	private val future = FutureResult()

	fun prepare() {
		state = "OPENING"
	}

	fun openFuture(): FutureResult = future

	fun onConfigured() {
		future.complete(null)
	}
}

open class CaptureSessionBase

class PipelineHolder(val pipeline: CapturePipeline)

class SnapshotResolver(private val processor: EffectProcessor, private val quality: Int, private val rotation: Int) : Resolver<Any?> {
	override fun attachCompleter(triggerFuture: Completer<Any?>): Any? {
		val renderer = processor.renderer
		// check throws when the renderer is not initialized, and getFuture turns that exception
		// into a failed future.
		GlChecks.checkInitialized(renderer.initialized, true)
		triggerFuture.set(renderer.snapshot(quality, rotation))
		// The returned string only labels the future in its toString.
		return "SnapshotResolver"
	}
}

class TaskRunnable(private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : Runnable {
	override fun run() {
		// Kinds other than 0, 1, 2 and 14 do nothing.
		when (kind) {
			0 -> {
				val completer = c as Completer<Any?>
				// The listener is stored in the AtomicReference before apply runs it, so whoever
				// holds the reference can reach it.
				val listener = Runnable { completer.set(null) }
				(b as AtomicReference<Any?>).set(listener)
				(a as ScreenFlashController).apply(listener)
			}
			1 -> (a as FocusMeteringControl).startFocusAndMetering(b as Completer<Any?>, c as MeteringAction)
			2 -> (a as ZoomControl).setZoomRatio(b as Completer<Any?>, c as ZoomValue)
			// compareAndSet lets only the first run that sees the flag unset remove the callback,
			// even when several runs share the flag.
			14 -> if ((a as AtomicBoolean).compareAndSet(false, true)) {
				(b as SessionHolder).builder.removeCallback(c as CaptureCallback)
			}
		}
	}
}
