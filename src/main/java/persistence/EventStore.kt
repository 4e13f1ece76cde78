/*
 * SQLite store of queued transport events, their metadata and per-source counts of dropped events.
 * Events are filtered by transport name and by the priority enum's ordinal. loadEvents reads a
 * batch in id order. recordLogEventDropped adds to an existing count instead of adding a row.
 */
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason
import transport.EventContext
import transport.TransportEvent

fun interface DatabaseFunction {
	fun applyTo(db: Any?): Any?
}

class EventStoreConfig(val loadBatchSize: Int)

data class EventMetadata(val name: String, val value: String)

class PersistedEvent(val id: Long, val context: EventContext, val event: TransportEvent)

class EventStore(context: Context, val config: EventStoreConfig) : SQLiteOpenHelper(context, "events.db", null, 1) {
	override fun onCreate(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT, priority INTEGER, payload TEXT, num_attempts INTEGER DEFAULT 0)")
		db.execSQL("CREATE TABLE event_metadata (event_id INTEGER, name TEXT, value TEXT)")
		// The (log_source, reason) key is what lets the upsert below merge counts.
		db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER, PRIMARY KEY(log_source, reason))")
	}

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

	/**
	 * The helper opens or creates the database on the first call and reuses it after that.
	 */
	fun getDatabase(): SQLiteDatabase = writableDatabase

	fun recordLogEventDropped(count: Long, reason: DropReason, logSource: String) {
		// Adds to an existing row: recording 2 twice for source t with reason 0 leaves one row
		// with count 4.
		getDatabase().execSQL(
			"INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT(log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
			arrayOf<Any>(logSource, reason.ordinal, count)
		)
	}

	fun loadEvents(db: SQLiteDatabase, context: EventContext, limit: Int): MutableList<PersistedEvent> {
		val events = ArrayList<PersistedEvent>()
		// Rows come out ascending by _id, at most limit of them. Only id and payload are read.
		db.query(
			"events", arrayOf("_id", "payload"), "transport_name = ? AND priority = ?",
			arrayOf(context.backendName, context.priority.ordinal.toString()), null, null, "_id", limit.toString()
		).use {
			// Metadata is always empty here.
			while (it.moveToNext()) events.add(PersistedEvent(it.getLong(0), context, TransportEvent(it.getString(1), emptyMap())))
		}
		return events
	}

	companion object {
		/**
		 * ids [1, 3] give "(1,3)". Each element goes in through toString without quoting.
		 */
		fun toInClause(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
	}
}
