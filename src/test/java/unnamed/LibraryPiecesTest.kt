/*
 * Exercises several library pieces under Robolectric: alarm scheduling backed by the WorkManager
 * database, an emoji trie matcher, a closable lock-free queue, regex match groups, a bridge from
 * Task completion to a coroutine, and an upload step that writes to an EventStore. Each test
 * builds its own inputs and checks results through the library's public state, a shadow or a
 * recording proxy.
 */
package unnamed

import android.app.AlarmManager
import android.content.Context
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder
import androidx.emoji2.text.flatbuffer.MetadataItem

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.SynchronousExecutor
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.runtime.EncodedPayload
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun alarmReusesSystemIdAndCancelRemovesIt() = Executors.newSingleThreadExecutor().submit {
        // Room refuses queries on the main thread, so WorkManager runs on this one.
        val executor = SynchronousExecutor()
        // One synchronous executor for both settings makes database and task work run inline on
        // this thread.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
        val workManager = WorkManagerImpl.getInstance(context)!!
        // The work specs must exist before setAlarm can store system ids that refer to them.
        listOf("a", "b").forEach { workManager.workDatabase.workSpecDao().insertWorkSpec(WorkSpec(it, "W")) }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmScheduler.setAlarm(context, workManager, "a", 1000L)
        AlarmScheduler.setAlarm(context, workManager, "b", 2000L)
        // Setting "a" again reuses its stored id 0 instead of taking a new one, so the counter
        // stops at 2: "a" got 0, "b" got 1.
        AlarmScheduler.setAlarm(context, workManager, "a", 3000L)
        val ids = workManager.workDatabase.systemIdInfoDao()
        assertEquals(0, ids.getSystemIdInfo("a")!!.systemId)
        assertEquals(1, ids.getSystemIdInfo("b")!!.systemId)
        assertEquals(2L, workManager.workDatabase.preferenceDao().getLongValue("next_alarm_manager_id"))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The second alarm for "a" replaced the 1000 ms one, which leaves 2000 and 3000.
        assertEquals(listOf(2000L, 3000L), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
        // Cancelling by work id "a" and system id 0 leaves only the "b" alarm.
        AlarmScheduler.cancelAlarm(context, "a", 0)
        assertEquals(listOf(2000L), alarms.scheduledAlarms.map { it.triggerAtMs })
    }.get().let { }

    /**
     * A node without metadata is an inner trie step. A node with metadata ends a sequence, and its
     * boolean decides whether a lone code point needs U+FE0F to complete, as the asserts below
     * show.
     */
    private fun node(emojiStyle: Boolean? = null) = EmojiMetadataNode().apply {
        if (emojiStyle != null) {
            val builder = FlatBufferBuilder(64)
            builder.finish(MetadataItem.createMetadataItem(builder, 1, emojiStyle, 0, 0, 10, 10, 0))
            metadata = EmojiMetadataNode.Metadata(MetadataItem.getRootAsMetadataItem(builder.dataBuffer()))
        }
    }

    @Test
    fun emojiMatcherResults() {
        val root = node()
        val smile = node(true)
        val relaxed = node(false)
        val family = node(false)
        root.children.put(0x1F600, smile)
        root.children.put(0x263A, relaxed)
        root.children.put(0x1F468, node().apply { children.put(0x200D, node().apply { children.put(0x1F469, family) }) })
        val matcher = EmojiMatcher(root)
        // processCodePoint returns 1 where no sequence is open, 2 while a sequence is extending,
        // and 3 when the following code point completes the last match.
        fun feed(vararg codePoints: Int) = codePoints.map { matcher.processCodePoint(it) }

        assertEquals(listOf(1), feed('a'.code))
        assertEquals(listOf(2, 3), feed(0x1F600, 'a'.code))
        assertSame(smile, matcher.lastMatch)
        // A single code point without emoji presentation only completes after U+FE0F.
        assertEquals(listOf(2, 1), feed(0x263A, ' '.code))
        assertEquals(listOf(2, 2, 3), feed(0x263A, 0xFE0F, ' '.code))
        assertSame(relaxed, matcher.lastMatch)
        // U+FE0E after a lone code point drops the candidate, so the result is 1.
        assertEquals(listOf(2, 1), feed(0x263A, 0xFE0E))
        assertEquals(listOf(2, 2, 2, 3), feed(0x1F468, 0x200D, 0x1F469, ' '.code))
        assertSame(family, matcher.lastMatch)
        // A ZWJ prefix that does not finish yields 1 on the breaking code point.
        assertEquals(listOf(2, 1), feed(0x1F468, 'x'.code))
    }

    @Test
    fun queueKeepsOrderClosesAndMasksSize() {
        val queue = LockFreeQueue()
        (1..20).forEach { assertTrue(queue.addLast(it)) }
        assertEquals(20, queue.size())
        assertEquals((1..5).toList(), List(5) { queue.removeFirstOrNull() })
        // Closing refuses further adds but keeps the queued items for removal.
        queue.close()
        assertFalse(queue.addLast(21))
        assertEquals((6..20).toList(), List(15) { queue.removeFirstOrNull() })
        assertNull(queue.removeFirstOrNull())

        val wrapped = LockFreeQueue()
        // The low 30 bits hold 0x3ffffffe and the bits from 30 up hold 2. The expected 4 is (2 −
        // 0x3ffffffe) modulo 2^30, so size must mask the wrapped difference.
        QueueState.STATE_UPDATER.set(LockFreeQueue.updater.get(wrapped) as QueueState, (2L shl 30) or 0x3ffffffeL)
        assertEquals(4, wrapped.size())
    }

    @Test
    fun matchGroupsCountEveryGroup() {
        val matcher = Pattern.compile("(a)(b)?(c)").matcher("xac").apply { find() }
        val groups = MatchGroupCollection(MatchResultHolder(matcher))
        // The count includes group 0, the whole match, and the unmatched optional group 2, which
        // reads as null.
        assertEquals(4, groups.size)
        assertEquals(listOf("ac", "a", null, "c"), groups.map { (it as kotlin.text.MatchGroup?)?.value })
        assertTrue(groups.contains(kotlin.text.MatchGroup("c", 2..2)))
        // Only MatchGroup elements can be contained, so a plain String is never found.
        assertFalse(groups.contains("c"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun await(task: Task<String>): String = runBlocking {
        // The direct executor runs the listener on the thread that completes the task, which
        // resumes the continuation.
        suspendCancellableCoroutine { task.addOnCompleteListener(Executor { it.run() }, TaskCompletionListener(it) as OnCompleteListener<String>) }
    }

    @Test
    fun taskOutcomesReachTheContinuation() {
        assertEquals("done", await(Tasks.forResult("done")))
        assertEquals("boom", runCatching { await(Tasks.forException(IOException("boom"))) }.exceptionOrNull()!!.message)
        // A cancelled task surfaces as a CancellationException, not as a result.
        assertTrue(runCatching { await(Tasks.forCanceled()) }.exceptionOrNull() is CancellationException)
    }

    @Test
    fun uploadSectionStoresEventsAndNextTime() {
        val recorded = mutableListOf<Any?>()
        // The proxy records each called method name followed by its arguments and returns null for
        // every call.
        val store = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventStore::class.java)) { _, method, args ->
            recorded.add(method.name)
            recorded.addAll(args.orEmpty())
            null
        } as EventStore
        val transport = TransportContext.builder().setBackendName("backend").build()
        val event = EventInternal.builder().setTransportName("t").setEventMillis(1).setUptimeMillis(2)
            .setEncodedPayload(EncodedPayload(Encoding.of("proto"), byteArrayOf(1))).build()
        val events = listOf(PersistedEvent.create(7L, transport, event))
        // The first clock returns 1000, and the expected next call time is built on it.
        val uploader = Uploader(context, null, store, null, null, null, { 1000L }, { 0L }, null)
        assertNull(UploadCriticalSection(uploader, events, transport, 30000L).execute())
        // The failure is recorded first, then the next call time 1000 + 30000 = 31000.
        assertEquals(listOf("recordFailure", events, "recordNextCallTime", transport, 31000L), recorded)
    }
}
