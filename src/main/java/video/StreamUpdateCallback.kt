/*
 * Capture callback that completes its completer once a capture's tags carry a stream-update value
 * equal to the completer's hashCode, then unregisters itself.
 */
package video

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameraimpl.CaptureCallback
import cameraimpl.SessionHolder
import cameraimpl.TagBundle
import java.util.concurrent.atomic.AtomicBoolean

class StreamUpdateCallback(private val done: AtomicBoolean, private val completer: Completer<Any?>, private val holder: SessionHolder) : CaptureCallback {
	override fun onCaptureCompleted(tags: TagBundle) {
		// compareAndSet keeps this to one completion even when several captures match.
		if (tags.values["androidx.camera.video.VideoCapture.streamUpdate"] == completer.hashCode() && done.compareAndSet(false, true)) {
			completer.set(null)
			// Removing itself during dispatch means callers must iterate a copy of the callback
			// list.
			holder.builder.removeCallback(this)
		}
	}
}
