/*
 * GL guards throw IllegalStateException when a flag or the current thread differs from what is
 * expected.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

enum class InputFormat {
	DEFAULT, YUV;

	fun supportsYuv() = this == YUV
}

object GlChecks {
	fun checkInitialized(flag: AtomicBoolean, expected: Boolean) {
		// Since the flag differs from expected, the message shows its actual value.
		check(flag.get() == expected) { "OpenGL initialized: ${!expected}" }
	}

	fun checkGlThread(thread: Thread) {
		check(Thread.currentThread() == thread) { "Not on the GL thread" }
	}
}
