/*
 * Pairs an event store with a metrics store, which may be one instance.
 */
package scheduling

import persistence.EventStore

class Uploader(val eventStore: EventStore, val metricsStore: EventStore)
