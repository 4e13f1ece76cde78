// Stand-in for Firestore's transaction runner, on an in-memory document map.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task

class Transaction(val documents: MutableMap<String, Any?>) {
	private val writes = LinkedHashMap<String, Any?>()

	fun set(path: String, value: Any?) {
		writes[path] = value
	}

	fun commit(): Task<Any?> {
		documents.putAll(writes)
		// Commit always succeeds here; a real Firestore commit can fail.
		return Task(null)
	}
}

class TransactionRunner {
	var outcome: Task<*>? = null

	companion object {
		fun onUserTask(runner: TransactionRunner, transaction: Transaction, userTask: Task<*>) {
			if (userTask.isSuccessful) onCommit(runner, userTask, transaction.commit()) else runner.outcome = userTask
		}

		fun onCommit(runner: TransactionRunner, userTask: Task<*>, commitTask: Task<*>) {
			runner.outcome = if (commitTask.isSuccessful) Task(userTask.result) else commitTask
		}
	}
}
