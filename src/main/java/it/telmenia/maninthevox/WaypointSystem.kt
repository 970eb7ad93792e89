/*
 * Animates a Transform along a path of scene nodes using Timeline tracks. buildSegments turns node
 * positions into a closed ring of segments that carry their neighbouring points and optional jump
 * settings. moveCycling animates the whole ring and repeats, while move drops the closing segment
 * for a one-way run. Turns between segments are split at the waypoint between startTurn and
 * finishTurn.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.slerp
import io.vexel.core.contents.scene.Node
import io.vexel.core.math.lerp
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform
import kotlin.math.min

class WaypointSystem {
    fun moveCycling(toMove: Transform, speed: Float, waypoints: List<Node>, orientate: Boolean = true) = timeline {
        var atTime = 0f
        buildSegments(waypoints).map { segment ->
            val duration = segment.distance / speed

            val startTime = atTime
            val endTime = startTime + duration
            // Capped at half the duration so the half-turns at both ends never overlap, e.g. a 0.3
            // s segment gets 0.15 s.
            val turnTime = min(0.2f, duration * 0.5f)

            atTime = endTime

            if(orientate)
                finishTurn(startTime, toMove, segment, turnTime)

            move(startTime, endTime, toMove, segment)

            //Start turn previous animation
            if(orientate)
                startTurn(endTime, toMove, segment, turnTime)
        }

        // atTime now holds the summed segment durations, which is the loop period.
        repeat(atTime)
    }

    fun move(toMove: Transform, speed: Float, waypoints: List<Node>, orientate: Boolean = true) = timeline {
        var atTime = 0f
        // Drops the hop from the last waypoint back to the first; with one waypoint the list is
        // empty and first() throws.
        val segments = buildSegments(waypoints)
            .dropLast(1)

        val start = segments.first()
        val end = segments.last()
        segments.map { segment ->
            val duration = segment.distance / speed

            val startTime = atTime
            val endTime = startTime + duration
            // Only turnTime/2 runs at each end, so capping at the full duration still keeps the
            // two halves apart.
            val turnTime = min(0.2f, duration)

            atTime = endTime

            if(segment == start && orientate) {
                initialTurn(toMove, segment)
            } else if(orientate) {
                finishTurn(startTime, toMove, segment, turnTime)
            }

            move(startTime, endTime, toMove, segment)

            if(segment != end && orientate) {
                //Start turn previous animation
                startTurn(endTime, toMove, segment, turnTime)
            }
        }
    }

    private fun Timeline.initialTurn(toMove: Transform, segment: Segment) {
        // Read once when the timeline is built, so the opening turn starts from the pose held at
        // that moment.
        val initialRotation = toMove.rotation
        from(0f to 0.2f) {
            toMove.rotation = slerp(initialRotation, segment.currentDirection, it)
        }
    }

    private fun Timeline.move(startTime: Float, endTime: Float, toMove: Transform, segment: Segment) {
        //Apply gravity if needed
        //end.y = start.y + vy0 * time  - gravity * time^2 / 2
        //vy0 = (end.y + gravity * time^2 / 2 - start.y) / time
        val py0 = segment.start.y
        val py1 = segment.end.y
        val tt = endTime - startTime

        // Initial vertical speed chosen so the parabola lands on end.y after tt: flat ends,
        // gravity 10 and tt 1 give vy0 5 and a midpoint height of 1.25.
        val vy0 = (py1 + segment.gravity * tt * tt * 0.5f - py0) / tt
        from(startTime to endTime) { t ->
            toMove.position = lerp(segment.start, segment.end, t)

            if(segment.jump) {
                // t is used as normalised progress, as in the lerp above, so scaling by tt gives
                // elapsed seconds.
                val delta = t * tt
                val y = py0 + vy0 * delta - segment.gravity * delta*delta * 0.5f
                toMove.position = Float3(toMove.position.x, y, toMove.position.z)
            }
        }
    }

    private fun Timeline.startTurn(endTime: Float, toMove: Transform, segment: Segment, turnTime: Float) {
        from((endTime - turnTime * 0.5f) to endTime) {
            // Covers slerp fractions 0 to 0.5; finishTurn covers 0.5 to 1 in the next segment, so
            // the halfway heading falls exactly at the waypoint.
            toMove.rotation = slerp(segment.currentDirection, segment.nextDirection, it * 0.5f)
        }
    }

    private fun Timeline.finishTurn(startTime: Float, toMove: Transform, segment: Segment, turnTime: Float) {
        from(startTime to (startTime + turnTime * 0.5f)) {
            toMove.rotation = slerp(segment.previousDirection, segment.currentDirection, 0.5f + it * 0.5f)
        }
    }

    private fun buildSegments(waypoints: List<Node>): List<Segment> {
        // Each node needs a Transform, or first() throws.
        val positions = waypoints.map { node -> node.components.filterIsInstance<Transform>().first()}
            .map { transform -> transform.position }

        val jumps = waypoints.map { node -> node.components.filterIsInstance<Waypoint>().firstOrNull() }

        // Rotated lists pair each point with its neighbours: for A, B, C the segments are A-B, B-C
        // and C-A, and A-B gets previous C and next C.
        val ends = positions.drop(1) + positions.first()
        val previous = listOf(positions.last()) + positions.dropLast(1)
        val next = ends.drop(1) + ends.first()

        return positions
            .zip(ends)
            .map { (start, end) -> Segment(start, end) }
            .zip(previous)
            .map { (segment, previous) -> segment.setPrevious(previous) }
            .zip(next)
            .map { (segment, next) -> segment.setNext(next) }
            .zip(jumps)
            .map { (segment, waypoint) -> waypoint?.let { w -> segment.configureWaypoint(w.jump, w.g)} ?: segment }
    }
}
