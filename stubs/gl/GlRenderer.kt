// Stand-in for the camera effect's OpenGL renderer: blank frames, no GPU.
package gl

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class GlRenderer {
	val initialized = AtomicBoolean(false)
	var glThread: Thread? = null
	var inputFormat = InputFormat.DEFAULT
	val currentConfig: Any? = null
	var programFormat: InputFormat? = null

	fun init() {
		glThread = Thread.currentThread()
		initialized.set(true)
	}

	fun reconfigure(config: Any?) {
		programFormat = inputFormat
	}

	fun snapshot(quality: Int, rotation: Int): ByteArray {
		val upright = rotation % 180 == 0
		val out = ByteArrayOutputStream()
		Bitmap.createBitmap(if (upright) 4 else 2, if (upright) 2 else 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out)
		return out.toByteArray()
	}
}
