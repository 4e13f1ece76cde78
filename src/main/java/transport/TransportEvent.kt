/*
 * Event payload with string metadata. toBuilder works on a new mutable map, so addMetadata never
 * touches the original event. EventContext pairs a backend name with a priority.
 */
package transport

import priority.EventPriority

data class TransportEvent(val payload: String?, val metadata: Map<String, String>) {
	fun toBuilder() = Builder(payload, metadata.toMutableMap())

	class Builder(private val payload: String?, private val metadata: MutableMap<String, String>) {
		fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

		fun build() = TransportEvent(payload, metadata)
	}
}

data class EventContext(val backendName: String, val priority: EventPriority) {
	fun withPriority(p: EventPriority) = copy(priority = p)
}
