/*
 * Functional interface for a block that returns an untyped value.
 */
package synchronization

fun interface GuardedBlock {
	fun execute(): Any?
}
