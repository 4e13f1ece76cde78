package jobs

typealias Job = kotlinx.coroutines.Job
typealias DeferredJob = kotlinx.coroutines.Deferred<*>
