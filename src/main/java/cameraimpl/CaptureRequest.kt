/*
 * Capture-session types. SessionBuilder keeps a tag map and a list of CaptureCallback listeners
 * that other code adds and removes. CaptureOptions looks up untyped values but insists that the
 * key exists.
 */
package cameraimpl

import app.channel.PipelineHolder

interface UpdateSource

fun interface UpdateListener {
	fun onUpdate(useCase: UpdateSource)
}

class TagBundle(val values: MutableMap<String, Any?>)

fun interface CaptureCallback {
	fun onCaptureCompleted(tags: TagBundle)
}

class SessionBuilder {
	val tags = TagBundle(HashMap())
	val callbacks = ArrayList<CaptureCallback>()

	fun addCallback(callback: CaptureCallback) = callbacks.add(callback)

	/**
	 * Removes the first equal callback and returns false when it is absent.
	 */
	fun removeCallback(callback: CaptureCallback) = callbacks.remove(callback)
}

class SessionHolder(val builder: SessionBuilder)

class SurfaceHandle

class ClosedSurfaceException(message: String, val surface: SurfaceHandle) : Exception(message)

class CaptureCoordinator(val pipelineHolder: PipelineHolder)

class CaptureOptions(private val options: Map<String, Any?>) {
	fun retrieve(key: String): Any? {
		// A missing key throws IllegalArgumentException, while a key present with a null value
		// returns null.
		require(options.containsKey(key))
		return options[key]
	}
}

class CaptureRequest(val options: CaptureOptions) {
	companion object {
		const val QUALITY_OPTION = "capture.jpegQuality"
		const val ROTATION_OPTION = "capture.rotation"
	}
}
