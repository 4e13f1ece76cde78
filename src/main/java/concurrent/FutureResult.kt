/*
 * Untyped CompletableFuture that the other code passes around as its result type.
 */
package concurrent

import java.util.concurrent.CompletableFuture

open class FutureResult : CompletableFuture<Any?>()
