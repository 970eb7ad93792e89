// Stand-in for the vexel engine (io.vexel): the service registry, the clock and its timelines.
package io.vexel.core.services

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The services the host registers, one instance per type.
 */
object GlobalServices {
    private val services = ConcurrentHashMap<KClass<*>, Any>()

    fun <T : Any> register(type: KClass<T>, service: T) {
        services[type] = service
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T =
        services[type] as T? ?: error("No global service registered for ${type.java.name}")
}

inline fun <reified T : Any> globalService(): T = GlobalServices.get(T::class)

/**
 * Runs the block on a new timeline at once, so values read in it are read at build time.
 */
fun timeline(block: Timeline.() -> Unit) = Timeline().apply(block)

/**
 * Events on a clock of its own, which starts at 0 when the timeline is played.
 */
class Timeline {
    private class Event(val start: Float, val end: Float, val order: Int, val block: (Float) -> Unit) {
        var done = false
    }

    private val events = mutableListOf<Event>()
    private var period = 0f

    private var clock = 0f
    var stopped = false
        private set

    /**
     * Runs [block] once, when the clock reaches [time].
     */
    fun at(time: Float, block: () -> Unit) {
        events += Event(time, time, events.size) { block() }
    }

    /**
     * Calls [block] with the progress 0..1 on every update while the clock is in the range, and
     * once more with 1 when the clock passes its end.
     */
    fun from(range: Pair<Float, Float>, block: (Float) -> Unit) {
        events += Event(range.first, range.second, events.size, block)
    }

    /**
     * Wraps the clock every [period] and runs every event again.
     */
    fun repeat(period: Float) {
        this.period = period
    }

    fun stop() {
        stopped = true
    }

    internal val finished
        get() = stopped || (period <= 0f && events.all { it.done })

    internal fun restart() {
        clock = 0f
        stopped = false
        events.forEach { it.done = false }
    }

    internal fun advance(delta: Float) {
        var target = clock + delta
        while (!stopped && period > 0f && target >= period) {
            runTo(period)
            target -= period
            events.forEach { it.done = false }
        }
        if (!stopped)
            runTo(target)
    }

    /**
     * Due events run in the order of their time, so an end state set at t comes before an event
     * at a later t of the same update. Ranges in progress run in the order they started, then as
     * registered, so a range that started later runs after one that started earlier.
     */
    private fun runTo(time: Float) {
        clock = time
        events.toList()
            .filter { !it.done && it.start <= time }
            .sortedWith(compareBy({ minOf(it.end, time) }, { it.start }, { it.order }))
            .forEach { event ->
                if (stopped) return
                if (time >= event.end) {
                    event.done = true
                    event.block(1f)
                } else {
                    event.block((time - event.start) / (event.end - event.start))
                }
            }
    }
}

/**
 * The clock the host advances each frame.
 */
class Time {
    var now = 0f
        private set

    private val playing = mutableListOf<Timeline>()

    /**
     * Starts [timeline] from 0 now: its events at 0 run at once.
     */
    infix fun play(timeline: Timeline) {
        timeline.restart()
        if (timeline !in playing)
            playing += timeline
        timeline.advance(0f)
    }

    fun advance(delta: Float) {
        now += delta
        playing.toList().forEach { it.advance(delta) }
        playing.removeAll { it.finished }
    }
}
