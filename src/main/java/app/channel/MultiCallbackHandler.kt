/*
 * Routes many unrelated callback interfaces through one class: the constructor's kind picks which
 * branch of each method runs, and target and payload are cast to whatever that branch needs. The
 * branches cover event-store database work, camera session and capture futures, effect and update
 * forwarding, Flutter method-channel handling, and task callbacks for review flow, transactions,
 * app check and remote config. A given instance is only meaningful for the interface its kind was
 * built for. Each method casts target and payload blindly, so the caller that picks a kind must
 * pass matching types.
 */
package app.channel

import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.util.Log

import activitycompat.PermissionRequest
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.CameraInitializer
import camera.CameraUseCase
import camera.InitTask
import camera.MeteringAction
import camera.PendingAction
import camera.SurfaceRequestHandle
import camera.TransformationDetails
import camera.TransformationObserver
import cameraimpl.CaptureCoordinator
import cameraimpl.CaptureRequest
import cameraimpl.ClosedSurfaceException
import cameraimpl.SessionHolder
import cameraimpl.SurfaceHandle
import cameraimpl.UpdateListener
import cameraimpl.UpdateSource
import com.freeman.moneymanager.MainActivity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import common.EffectUseCase
import common.NotificationHelper
import concurrent.FutureResult
import contextcompat.PermissionCheck
import completion.CompleterHandler
import effect.EffectProcessor
import executors.CameraXExecutors
import executors.HandlerExecutor
import futures.AsyncTransform
import futures.FailedFuture
import futures.FutureUtils
import futures.TimeoutResolver
import gl.GlChecks
import gl.InputFormat
import metrics.DropReason
import notifyutil.ChannelHelper
import persistence.DatabaseFunction
import persistence.EventMetadata
import persistence.EventStore
import persistence.PersistedEvent
import priority.EventPriority
import results.SafeResult
import review.ReviewPluginHandler
import reviewflow.ReviewFlowInfo
import scheduling.Uploader
import support.Helpers
import synchronization.GuardedBlock
import transport.EventContext
import video.StreamUpdateCallback
import zoom.ZoomValue

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.appcheck.FlutterFirebaseAppCheckPlugin
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback object: [kind] selects which branch of each callback runs,
 * [target] and [payload] are the values that branch works on.
 */
class MultiCallbackHandler(
	val kind: Int,
	val target: Any?,
	val payload: Any?
): AsyncTransform, CallbackToFutureAdapter.Resolver<Any?>, UpdateListener, MethodChannel.MethodCallHandler, GuardedBlock,
	TransformationObserver, DatabaseFunction, OnCompleteListener<Any?>, Continuation<Any?, Any?> {

	/**
	 * Kind 12 deletes the events whose ids are in payload; any other kind records dropped-event
	 * counts from a map, with target as the uploader in both cases.
	 */
	override fun execute(): Any? {
		when (kind) {
			12 -> {
				val eventStore = (target as Uploader).eventStore
				val ids = payload as Iterable<*>
				// The delete only runs when at least one id is present, so no statement is built
				// for an empty iterable.
				if (ids.iterator().hasNext()) {
					val statement = "DELETE FROM events WHERE _id in " + EventStore.toInClause(ids)
					eventStore.getDatabase().compileStatement(statement).execute()
				}
				return null
			}
			else -> {
				val uploader = target as Uploader
				// Each entry maps a transport key to a count; for example {"a"→3} records 3 drops
				// for "a" with reason INVALID_PAYLOD.
				for (entry in (payload as HashMap<*, *>).entries) {
					val count = (entry.value as Int).toLong()
					val reason = DropReason.INVALID_PAYLOD
					val key = entry.key as String
					uploader.metricsStore.recordLogEventDropped(count, reason, key)
				}
				return null
			}
		}
	}

	/**
	 * Kind 15 runs the payload SQL and then purges events that used up their retries; any other
	 * kind loads a batch of events with their metadata attached.
	 */
	override fun applyTo(db: Any?): Any? {
		when (kind) {
			15 -> {
				val database = db as SQLiteDatabase
				val eventStore = target as EventStore
				// The payload statement runs before the count, so the count below sees its effect
				// on num_attempts.
				database.compileStatement(payload as String).execute()
				// Events that reached 16 attempts are counted as dropped, then deleted
				val cursor = database.rawQuery(
					"SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
					null
				)
				try {
					// The cursor yields one row per transport; rows (3,"x") and (1,"y") record 3
					// and 1 drops.
					while (cursor.moveToNext()) {
						val count = cursor.getInt(0)
						val transportName = cursor.getString(1)
						eventStore.recordLogEventDropped(count.toLong(), DropReason.MAX_RETRIES_REACHED, transportName)
					}
				} finally {
					cursor.close()
				}
				// The delete comes after the count and uses the same threshold, so every deleted
				// row was counted first; swapping the two steps would count nothing.
				database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
				return null
			}
			else -> {
				val database = db as SQLiteDatabase
				val eventStore = target as EventStore
				val config = eventStore.config
				val batchSize = config.loadBatchSize
				val context = payload as EventContext
				// Events with the context's own priority are loaded first and may take the whole
				// batch.
				val events = eventStore.loadEvents(database, context, batchSize)
				// Fill the remaining batch with events of the other priorities
				for (priority in EventPriority.values()) {
					if (priority != context.priority) {
						// The remainder is recomputed for each priority: with a batch size of 50
						// and 45 already loaded, the next priority gets at most 5, and the loop
						// stops once the batch is full.
						val remaining = config.loadBatchSize - events.size
						if (remaining <= 0) {
							break
						}
						events.addAll(eventStore.loadEvents(database, context.withPriority(priority), remaining))
					}
				}
				// The map groups metadata by event id, and the builder makes a filter such as
				// "event_id IN (4,7)" for ids 4 and 7.
				val m = HashMap<Long, MutableSet<EventMetadata>>()
				val sb = StringBuilder("event_id IN (")
				for (i in 0 until events.size) {
					sb.append(events[i].id)
					if (i < events.size - 1) sb.append(',')
				}
				sb.append(')')
				val cursor = database.query(
					"event_metadata", arrayOf("event_id", "name", "value"),
					sb.toString(), null, null, null, null
				)
				try {
					while (cursor.moveToNext()) {
						val eventId = cursor.getLong(0)
						// The set for an event is created on first sight, so repeated rows for one
						// id land in one set.
						var set = m[eventId]
						if (set == null) {
							set = HashSet()
							m[eventId] = set
						}
						set.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
					}
				} finally {
					cursor.close()
				}
				// Each event is rebuilt in place with iterator.set, which keeps the batch order;
				// events with no metadata rows are left as they are.
				val iterator = events.listIterator()
				while (iterator.hasNext()) {
					val next = iterator.next()
					if (!m.containsKey(next.id)) continue
					val eventBuilder = next.event.toBuilder()
					val id = next.id
					for (elem in m[id]!!) {
						eventBuilder.addMetadata(elem.name, elem.value)
					}
					val builtEvent = eventBuilder.build()
					iterator.set(PersistedEvent(id, next.context, builtEvent))
				}
				return events
			}
		}
	}

	/**
	 * The YUV format is chosen only when the surface format supports it and the details request
	 * it; otherwise the format is DEFAULT. The renderer must be initialized and on its GL thread
	 * before it is touched. It is reconfigured only when the format actually changes, so a
	 * repeated format costs nothing.
	 */
	override fun onTransformationChanged(details: TransformationDetails) {
		val processor = target as EffectProcessor
		var conversionType = InputFormat.DEFAULT
		if ((payload as SurfaceRequestHandle).format.supportsYuv() && details.requestsYuv) {
			conversionType = InputFormat.YUV
		}
		val renderer = processor.renderer
		GlChecks.checkInitialized(renderer.initialized, true)
		GlChecks.checkGlThread(renderer.glThread as Thread)
		if (renderer.inputFormat != conversionType) {
			renderer.inputFormat = conversionType
			renderer.reconfigure(renderer.currentConfig)
		}
	}

	/**
	 * The update goes to the payload listener with target as its source, not the argument; kind 8
	 * treats target as a camera use case and any other kind as an effect use case.
	 */
	override fun onUpdate(useCase: UpdateSource) {
		when (kind) {
			8 -> {
				val source = target as CameraUseCase
				(payload as UpdateListener).onUpdate(source)
			}
			else -> {
				val source = target as EffectUseCase
				(payload as UpdateListener).onUpdate(source)
			}
		}
	}

	/**
	 * Each branch hands the completer to work that resolves it later and returns a label string;
	 * kinds 1, 3, 5 and 7 queue a task on an executor, and no branch completes the future here.
	 */
	override fun attachCompleter(triggerFuture: CallbackToFutureAdapter.Completer<Any?>): Any? {
		when (kind) {
			1 -> {
				val controller = target as ScreenFlashController
				val executor: HandlerExecutor = CameraXExecutors.mainThreadExecutor()
				val reference = payload as AtomicReference<*>
				executor.execute(TaskRunnable(controller, reference, triggerFuture, 0))
				return "OnScreenFlashStart"
			}
			3 -> {
				val control = target as FocusMeteringControl
				val action = payload as MeteringAction
				control.executor.execute(TaskRunnable(control, triggerFuture, action, 1))
				return "startFocusAndMetering"
			}
			5 -> {
				val control = target as ZoomControl
				val zoom = payload as ZoomValue
				control.executor.execute(TaskRunnable(control, triggerFuture, zoom, 2))
				return "setZoomRatio"
			}
			7 -> {
				val initializer = target as CameraInitializer
				// The timestamp is taken before the task is queued and is passed into it.
				val elapsedRealtime = SystemClock.elapsedRealtime()
				val context = payload as Context
				val executor = initializer.executor
				executor.execute(InitTask(initializer, context, executor, 1, triggerFuture, elapsedRealtime))
				return "CameraX initInternal"
			}
			9 -> {
				val request = target as SurfaceRequestHandle
				(payload as AtomicReference<Any?>).set(triggerFuture)
				return "SurfaceRequest-surface-recreation(${request.hashCode()})"
			}
			19 -> {
				// The completer's hash is stored under the stream-update tag and also appears in
				// the returned label, so the two can be matched. The done flag is shared between
				// the callback and the cancellation runnable. The cancellation listener runs on
				// the direct executor, that is, on the thread that cancels.
				val hash: Int = triggerFuture.hashCode()
				val holder = payload as SessionHolder
				holder.builder.tags.values.put("androidx.camera.video.VideoCapture.streamUpdate", hash)
				val done = AtomicBoolean(false)
				val callback = StreamUpdateCallback(done, triggerFuture, holder)
				triggerFuture.addCancellationListener(TaskRunnable(done, holder, callback, 14), CameraXExecutors.directExecutor())
				holder.builder.addCallback(callback)
				return String.format(
					"%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate",
					triggerFuture.hashCode()
				)
			}
			else -> {
				// Any other kind ties the completer to the Deferred's completion and returns
				// payload as the label.
				val job: Job = target as Deferred<*>
				job.invokeOnCompletion(CompleterHandler(2, triggerFuture, job))
				return payload
			}
		}
	}

	override fun onComplete(task: Task<Any?>) {
		when (kind) {
			17 -> {
				val plugin = target as ReviewPluginHandler
				val successful = task.isSuccessful
				val result = payload as MethodChannel.Result
				if (successful) {
					Log.i("InAppReviewPlugin", "onComplete: Successfully requested review flow")
					// The review info is stored before success(true) is sent, so it is already set
					// when the Dart side gets the answer.
					plugin.reviewInfo = task.result as ReviewFlowInfo
					result.success(true)
				} else {
					Log.w("InAppReviewPlugin", "onComplete: Unsuccessfully requested review flow")
					result.success(false)
				}
			}
			// Kinds 20 and 21 hand the task to the transaction runner, with payload as the commit
			// task or the transaction; any other kind answers an app check token request.
			20 -> TransactionRunner.onCommit(target as TransactionRunner, payload as Task<*>, task)
			21 -> TransactionRunner.onUserTask(target as TransactionRunner, payload as Transaction, task)
			else -> FlutterFirebaseAppCheckPlugin.answerToken(
				target as FlutterFirebaseAppCheckPlugin,
				payload as MethodChannel.Result,
				task
			)
		}
	}

	/**
	 * Every reply goes through the SafeResult wrapper; unknown method names get notImplemented,
	 * and any thrown exception becomes an "ERROR" reply carrying its message.
	 */
	override fun onMethodCall(method: MethodCall, result: MethodChannel.Result) {
		val self = target as MainActivity

		val o = SafeResult(result)
		try {
			when (method.method) {
				"showNotification" -> {
					(payload as NotificationHelper).showNotification()
					o.success(null)
				}
				"cancelNotification" -> {
					val manager = (payload as NotificationHelper).manager
					(manager.get() as NotificationManager).cancel(227381890)
					// Channel cleanup is limited to API 26 and up, where notification channels
					// exist.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						ChannelHelper.cleanUp(manager.get() as NotificationManager)
					}
					o.success(null)
				}
				"requestNotificationPermission" -> {
					// Before API 33 notifications need no runtime permission, so the branch
					// answers true at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						val status = PermissionCheck.checkSelfPermission(self, android.Manifest.permission.POST_NOTIFICATIONS)
						if (status == android.content.pm.PackageManager.PERMISSION_GRANTED) {
							o.success(true)
						} else {
							// Cancel any existing pending result
							val old = self.pendingPermissionResult
							// Only one pending permission result is kept: an earlier one is failed
							// with "CANCELLED" so its caller is not left waiting. A failure to
							// send that error is logged and does not abort the new request.
							if (old != null) {
								try {
									old.error("CANCELLED", "New permission request received", null)
								} catch (e: Exception) {
									// If cancel fails, log but don't propagate
									Log.w(
										"MainActivity",
										"Failed to cancel previous permission request: ${e.message}"
									)
								}
							}

							// The raw result, not the SafeResult wrapper, is held on the activity
							// and left unanswered here until another request replaces it.
							self.pendingPermissionResult = result
							PermissionRequest.request(
								self,
								arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
								self.permissionRequestCode
							)
						}
					} else {
						o.success(true)
					}
				}
				else -> o.notImplemented()
			}
		} catch (e: Exception) {
			Log.e("MainActivity", "Method channel error: ${e.message}", e)
			o.error("ERROR", e.message, null)
		}
	}

	/**
	 * Kinds 22 and 23 pass the fetch time or the custom headers to the fetch handler; any other
	 * kind continues the realtime client's connection with payload as its other task.
	 */
	override fun then(task: Task<Any?>): Any? {
		return when (kind) {
			22 -> {
				val date = payload as Date
				ConfigFetchHandler.recordFetch(target as ConfigFetchHandler, date, task)
			}
			23 -> {
				val headers = payload as HashMap<*, *>
				ConfigFetchHandler.fetchWithHeaders(target as ConfigFetchHandler, headers, task)
			}
			else -> ConfigRealtimeHttpClient.connect(target as ConfigRealtimeHttpClient, payload as Task<*>, task)
		}
	}

	/**
	 * Each branch is one asynchronous step that turns the input into the next future.
	 */
	override fun apply(input: Any?): FutureResult {
		when (kind) {
			0 -> {
				val session = target as SessionStarter
				// The session is prepared and the pending action performed before the open future
				// is requested.
				session.prepare()
				(payload as PendingAction).perform()
				return session.openFuture()
			}
			2 -> {
				val controller = target as ScreenFlashController
				// Three seconds becomes 3000 ms, the timeout applied to the payload future on the
				// controller's executor.
				val millis = TimeUnit.SECONDS.toMillis(3L)
				val future = payload as ListenableFuture<*>
				val executor = controller.executor
				return Helpers.futureOf(TimeoutResolver(0, millis, future, executor))
			}
			4 -> {
				val surfaces = input as List<*>
				val session = target as CaptureSessionBase
				Helpers.logDebug("SyncCaptureSessionBase", "[" + session + "] getSurface done with results: " + surfaces)
				val future: FailedFuture
				// An empty surface list fails the step. For a null entry, payload is indexed at
				// the same position to find the closed surface: with [s0, null], payload[1] is
				// reported.
				if (surfaces.isEmpty()) {
					future = FailedFuture(IllegalArgumentException("Unable to open capture session without surfaces"), 1)
				} else if (surfaces.contains(null)) {
					val i = surfaces.indexOf(null)
					val surface = (payload as ArrayList<*>)[i] as SurfaceHandle
					future = FailedFuture(ClosedSurfaceException("Surface closed", surface), 1)
				} else {
					future = FutureUtils.immediateFuture(surfaces)
				}
				return future
			}
			else -> {
				val coordinator = target as CaptureCoordinator
				val requests = payload as ArrayList<*>
				val firstOptions = (requests[0] as CaptureRequest).options
				// Quality and rotation are read from the first request only; 100 and 0 stay in
				// place when retrieve throws IllegalArgumentException.
				var qualityValue: Any? = 100
				try {
					qualityValue = firstOptions.retrieve(CaptureRequest.QUALITY_OPTION)
				} catch (e: IllegalArgumentException) {
				}
				val quality = qualityValue as Int?
				val qualityInt: Int = quality!!
				val secondOptions = (requests[0] as CaptureRequest).options
				var rotationValue: Any? = 0
				try {
					rotationValue = secondOptions.retrieve(CaptureRequest.ROTATION_OPTION)
				} catch (e: IllegalArgumentException) {
				}
				val rotation = rotationValue as Int?
				val rotationInt: Int = rotation!!
				val effectHolder = coordinator.pipelineHolder.pipeline.effectHolder
				// Without an effect holder the capture fails right away with a "pipeline is not
				// ready" error.
				return if (effectHolder != null) {
					val processor = effectHolder.processor
					FutureUtils.wrap(Helpers.futureOf(SnapshotResolver(processor, qualityInt, rotationInt)))
				} else {
					FailedFuture(Exception("Failed to take picture: pipeline is not ready."), 1)
				}
			}
		}
	}
}
