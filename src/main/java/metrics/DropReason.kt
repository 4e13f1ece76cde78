/*
 * Ordinals are stored in log_event_dropped.reason, so their order matters.
 */
package metrics

enum class DropReason { INVALID_PAYLOD, MAX_RETRIES_REACHED }
