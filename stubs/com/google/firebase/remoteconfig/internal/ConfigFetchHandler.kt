// Stand-in for Remote Config's fetch handler (an in-memory backend) and realtime client.
package com.google.firebase.remoteconfig.internal

import com.google.android.gms.tasks.Task
import java.net.URL
import java.util.Date

class ConfigFetchHandler(private val backend: Map<String, String>) {
	var lastFetchTime: Date? = null
	var customHeaders: Map<*, *>? = null

	companion object {
		fun recordFetch(handler: ConfigFetchHandler, time: Date, task: Task<*>): Task<*> {
			if (task.isSuccessful) handler.lastFetchTime = time
			return task
		}

		fun fetchWithHeaders(handler: ConfigFetchHandler, headers: Map<*, *>, task: Task<*>): Task<*> {
			handler.customHeaders = headers
			return Task(HashMap(handler.backend))
		}
	}
}

class ConfigRealtimeHttpClient(private val url: String) {
	companion object {
		fun connect(client: ConfigRealtimeHttpClient, idTask: Task<*>, tokenTask: Task<*>): Task<*> {
			val failure = idTask.exception ?: tokenTask.exception
			if (failure != null) return Task(null, failure)
			val connection = URL(client.url).openConnection()
			connection.setRequestProperty("Installation-Id", idTask.result as String)
			connection.setRequestProperty("Installation-Token", tokenTask.result as String)
			return Task(connection)
		}
	}
}
