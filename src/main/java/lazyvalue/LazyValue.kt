/*
 * Computes init once, on the first get, through Kotlin's synchronized lazy.
 */
package lazyvalue

class LazyValue(init: () -> Any?) {
	private val value by lazy(init)

	fun get(): Any? = value
}
