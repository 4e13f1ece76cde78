// Stand-in for Play services' tasks, each one already finished.
package com.google.android.gms.tasks

class Task<T>(val result: T?, val exception: Exception? = null) {
	val isSuccessful get() = exception == null
}

fun interface OnCompleteListener<T> {
	fun onComplete(task: Task<T>)
}

fun interface Continuation<T, R> {
	fun then(task: Task<T>): R
}
