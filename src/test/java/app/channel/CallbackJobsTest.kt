/*
 * Robolectric tests that drive MultiCallbackHandler with different kind numbers, targets and
 * payloads. Each test checks one visible effect: rows in the events or drop tables, window
 * brightness, finished or cancelled futures, removed callbacks, or answers recorded in order.
 * JUnit builds a new instance per test, so each test gets a fresh store with load batch size 3 and
 * its own completer-backed future.
 */
package app.channel

import android.app.Activity
import android.database.DatabaseUtils
import android.graphics.PointF
import android.hardware.camera2.CameraManager
import android.os.Looper.getMainLooper
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.*
import cameraimpl.*
import capture.*
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.core.*
import com.google.firebase.remoteconfig.internal.*
import common.EffectUseCase
import effect.EffectProcessor
import executors.*
import gl.*
import io.flutter.plugins.firebase.appcheck.FlutterFirebaseAppCheckPlugin
import java.net.URLConnection
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import persistence.*
import priority.EventPriority
import review.ReviewPluginHandler
import reviewflow.ReviewFlowInfo
import scheduling.Uploader
import transport.EventContext
import zoom.ZoomValue

@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
	private val context = RuntimeEnvironment.getApplication()
	private val store = EventStore(context, EventStoreConfig(3))
	private val db = store.getDatabase()
	private lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
	/**
	 * getFuture runs the lambda at once, so completer is assigned before any test body reads it.
	 */
	private val future = CallbackToFutureAdapter.getFuture { completer = it }
	private val answers = Answers()

	/**
	 * priority is the raw ordinal. The payload stays null, and num_attempts is 0 unless given.
	 */
	private fun insert(name: String, priority: Int, attempts: Int = 0) =
		db.execSQL("INSERT INTO events (transport_name, priority, num_attempts) VALUES (?, ?, ?)", arrayOf(name, priority, attempts))

	/**
	 * Returns the first column of the first row as a string.
	 */
	private fun query(sql: String) = DatabaseUtils.stringForQuery(db, sql, null)

	/**
	 * Uses the handler as a resolver and returns the future it settles.
	 */
	private fun attach(kind: Int, target: Any?, payload: Any?) = CallbackToFutureAdapter.getFuture(MultiCallbackHandler(kind, target, payload))

	@Test
	fun uploadedEventsAreDeleted() {
		// A fresh table gives these rows ids 1, 2 and 3.
		repeat(3) { insert("t", 0) }
		MultiCallbackHandler(12, Uploader(store, store), listOf(1, 3)).execute()
		// Only id 2, the one not listed, is expected to survive.
		assertEquals("2", query("SELECT group_concat(_id) FROM events"))
	}

	@Test
	fun droppedCountsAddUp() {
		repeat(2) { MultiCallbackHandler(0, Uploader(store, store), hashMapOf("t" to 2)).execute() }
		// Two records of 2 for source t merge into one row: "t", then reason 0, then count 4.
		assertEquals("t04", query("SELECT log_source || reason || events_dropped_count FROM log_event_dropped"))
	}

	@Test
	fun eventsPastSixteenAttemptsAreCountedAndDropped() {
		// Transport t gets ids 1–3 with 15, 16 and 3 attempts; u gets id 4 with 20.
		listOf(15, 16, 3).forEach { insert("t", 0, it) }
		insert("u", 0, 20)
		MultiCallbackHandler(15, store, "UPDATE events SET num_attempts = num_attempts + 1").applyTo(db)
		// After the increment, ids 1, 2 and 4 reach 16, 17 and 21 and are expected gone. Only id
		// 3, now at 4, remains.
		assertEquals("3", query("SELECT group_concat(_id) FROM events"))
		// Reason 1 is MAX_RETRIES_REACHED: t counts two drops and u counts one.
		assertEquals("t12,u11", query("SELECT group_concat(log_source || reason || events_dropped_count) FROM log_event_dropped"))
	}

	@Test
	fun batchIsFilledFromOtherPrioritiesWithMetadata() {
		// t at priority 0 gets ids 1 and 2, t at priority 1 gets ids 3 and 4, and u gets id 5.
		listOf(0, 0, 1, 1).forEach { insert("t", it) }
		insert("u", 1)
		db.execSQL("INSERT INTO event_metadata VALUES (?, ?, ?)", arrayOf(1, "k", "v"))
		val events = MultiCallbackHandler(0, store, EventContext("t", EventPriority.VERY_LOW)).applyTo(db) as List<PersistedEvent>
		// The batch of 3 takes ids 3 and 4 from VERY_LOW (ordinal 1) first, then id 1 from t's
		// other priority. u's row never joins.
		assertEquals(listOf(3L, 4L, 1L), events.map { it.id })
		// Only id 1 has a metadata row, so only it carries k to v.
		assertEquals(listOf(emptyMap(), emptyMap(), mapOf("k" to "v")), events.map { it.event.metadata })
	}

	@Test
	fun screenFlashAndItsTimeout() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val controller = ScreenFlashController(activity, CameraXExecutors.mainThreadExecutor())
		// handedOn goes through an inner future built around the same controller. timed waits on
		// this test's future, which nobody completes.
		val handedOn = MultiCallbackHandler(2, controller, attach(1, controller, AtomicReference<Any>())).apply(null)
		val timed = MultiCallbackHandler(2, controller, future).apply(null)
		// Idling runs the posted flash work, which raises brightness and completes handedOn.
		shadowOf(getMainLooper()).idle()
		assertEquals(1f, activity.window.attributes.screenBrightness)
		assertTrue(handedOn.isDone && !timed.isDone)
		// Advancing the main looper clock by 3 s runs the delayed timeout: timed settles and the
		// source future is cancelled.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
		assertTrue(timed.isDone && future.isCancelled)
	}

	@Test
	fun focusAndMeteringKeepsPointsInFrame() {
		// Of the points (0.5, 1) and (2, 0), only the first lies in the frame, so the answer is
		// false.
		assertEquals(false, attach(3, FocusMeteringControl(Runnable::run), MeteringAction(listOf(PointF(.5f, 1f), PointF(2f, 0f)))).get())
	}

	@Test
	fun zoomRatioIsSetInRange() {
		val control = ZoomControl(SerialExecutor(), 1f, 4f)
		// get waits for the work, so zoomRatio is read after 2, which lies within 1..4, was
		// applied.
		attach(5, control, ZoomValue(2f)).get()
		assertEquals(2f, control.zoomRatio)
	}

	@Test
	fun cameraInitializationFindsCamera() {
		// Adding camera "0" makes cameraIdList non-empty.
		shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
		// The direct executor runs the whole initialization inside the call, so the future is
		// already done.
		assertTrue(attach(7, CameraInitializer(CameraXExecutors.directExecutor()), context).isDone)
	}

	@Test
	fun surfaceRecreationHandsOverCompleter() {
		val request = SurfaceRequestHandle(InputFormat.DEFAULT)
		val reference = AtomicReference<Any>()
		// The returned tag embeds the request's hashCode.
		assertEquals("SurfaceRequest-surface-recreation(${request.hashCode()})", MultiCallbackHandler(9, request, reference).attachCompleter(completer))
		// The completer itself is handed over through the reference.
		assertSame(completer, reference.get())
	}

	@Test
	fun streamUpdateEndsOnTaggedCapture() {
		val builder = SessionBuilder()
		val tagged = attach(19, null, SessionHolder(builder))
		// toList copies the list because the callback removes itself while it is being called.
		builder.callbacks.toList().forEach { it.onCaptureCompleted(builder.tags) }
		assertTrue(tagged.isDone && builder.callbacks.isEmpty())
	}

	@Test
	fun deferredReachesFuture() {
		// The Deferred is already complete with 5. The payload comes back as the tag, and the
		// value reaches the future.
		assertEquals("tag", MultiCallbackHandler(0, CompletableDeferred(5), "tag").attachCompleter(completer))
		assertEquals(5, future.get())
	}

	@Test
	fun sessionOpensAfterPendingAction() {
		val session = SessionStarter()
		// The action asserts OPENING when it runs, so the session must be in that state by then.
		val open = MultiCallbackHandler(0, session, PendingAction { assertEquals("OPENING", session.state) }).apply(null)
		// Completing the session future is what lets open finish.
		session.onConfigured()
		assertTrue(open.isDone)
	}

	@Test
	fun surfacesOpenOrFail() {
		val surfaces = arrayListOf(SurfaceHandle(), SurfaceHandle())
		fun open(list: List<Int?>) = MultiCallbackHandler(4, CaptureSessionBase(), surfaces).apply(list)
		// Non-null entries pass through in order.
		assertEquals(listOf(1, 2), open(listOf(1, 2)).get())
		// An empty list fails.
		assertTrue(open(listOf()).isCompletedExceptionally)
		// A null at index 1 fails with ClosedSurfaceException naming surfaces[1], the surface at
		// the same index.
		open(listOf(1, null)).exceptionally { assertSame(surfaces[1], (it as ClosedSurfaceException).surface) }.get()
	}

	@Test
	fun snapshotUsesRequestOptions() {
		val renderer = GlRenderer().apply { init() }
		val coordinator = CaptureCoordinator(PipelineHolder(CapturePipeline(EffectHolder(EffectProcessor(renderer)))))
		val request = CaptureRequest(CaptureOptions(mapOf(CaptureRequest.ROTATION_OPTION to 90)))
		// Only the rotation, 90, is in the options. The expected bytes are a snapshot at quality
		// 100.
		assertArrayEquals(renderer.snapshot(100, 90), MultiCallbackHandler(10, coordinator, arrayListOf(request)).apply(null).get() as ByteArray)
	}

	@Test
	fun transformationPicksRendererFormatOnGlThread() {
		val renderer = GlRenderer().apply { init() }
		val yuv = MultiCallbackHandler(0, EffectProcessor(renderer), SurfaceRequestHandle(InputFormat.YUV))
		// Details asking for YUV, with a YUV request, leave the renderer's program in YUV format.
		yuv.onTransformationChanged(TransformationDetails(true))
		assertEquals(InputFormat.YUV, renderer.programFormat)
	}

	@Test
	fun updateHandsOnTheUseCase() {
		val seen = ArrayList<UpdateSource>()
		val useCase = EffectUseCase()
		// Kinds 8 and 0 both hand the listener the handler's own useCase, not the argument passed
		// to onUpdate.
		MultiCallbackHandler(8, useCase, UpdateListener { seen.add(it) }).onUpdate(CameraUseCase())
		MultiCallbackHandler(0, useCase, UpdateListener { seen.add(it) }).onUpdate(CameraUseCase())
		assertEquals(listOf(useCase, useCase), seen)
	}

	@Test
	fun reviewFlowAnswersBoolean() {
		val plugin = ReviewPluginHandler()
		val info = ReviewFlowInfo()
		// A failed task answers false and leaves reviewInfo untouched.
		MultiCallbackHandler(17, plugin, answers).onComplete(Task(null, Exception()))
		// A successful task answers true and stores the info.
		MultiCallbackHandler(17, plugin, answers).onComplete(Task(info))
		assertSame(info, plugin.reviewInfo)
		assertEquals(listOf(false, true), answers)
	}

	@Test
	fun transactionCommitsAfterUserTask() {
		val runner = TransactionRunner()
		val documents = HashMap<String, Any?>()
		// The pending write to a/1 reaches documents only through the commit that follows the
		// successful user task.
		MultiCallbackHandler(21, runner, Transaction(documents).apply { set("a/1", 1) }).onComplete(Task("done"))
		assertEquals("done", runner.outcome!!.result)
		assertEquals(mapOf("a/1" to 1), documents)
		val failed = Task<Any?>(null, Exception())
		// Here "done" is the user task and failed is the commit task, so the outcome becomes the
		// failed commit.
		MultiCallbackHandler(20, runner, Task("done")).onComplete(failed)
		assertSame(failed, runner.outcome)
	}

	@Test
	fun appCheckAnswersToken() {
		// A successful task answers its result, the token.
		MultiCallbackHandler(0, FlutterFirebaseAppCheckPlugin(), answers).onComplete(Task("token"))
		assertEquals(listOf("token"), answers)
	}

	@Test
	fun remoteConfigFetchContinuations() {
		val handler = ConfigFetchHandler(mapOf("k" to "v"))
		val fetched = Task<Any?>(null)
		// Kind 22 returns the fetched task unchanged and records the date as the fetch time.
		assertSame(fetched, MultiCallbackHandler(22, handler, Date(5)).then(fetched))
		assertEquals(Date(5), handler.lastFetchTime)
		// Kind 23 stores the headers and answers a task holding a copy of the backend map.
		assertEquals(mapOf("k" to "v"), (MultiCallbackHandler(23, handler, hashMapOf("h" to 1)).then(fetched) as Task<*>).result)
		assertEquals(mapOf("h" to 1), handler.customHeaders)
	}

	@Test
	fun realtimeConnectionCarriesInstallation() {
		val client = ConfigRealtimeHttpClient("http://localhost:1/")
		// No network is used: openConnection only builds the connection object, which carries both
		// installation values as request headers.
		val connection = (MultiCallbackHandler(0, client, Task("id")).then(Task("token")) as Task<*>).result as URLConnection
		assertEquals(listOf("id", "token"), listOf("Installation-Id", "Installation-Token").map(connection::getRequestProperty))
	}
}
