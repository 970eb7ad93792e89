package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import dev.romainguy.kotlin.math.dot
import dev.romainguy.kotlin.math.normalize

import kotlin.math.sqrt

/**
 * Describes one path segment between two points. Neighbouring points and waypoint settings are
 * attached through chainable setters that return this. Each direction is a yaw-only rotation: the
 * Y difference is dropped, and the result faces the horizontal displacement with world up as the
 * up vector. Because this is a data class, equality and copies consider only start and end, and
 * copy() resets previous, next, jump and gravity. If previous or next is never set, the related
 * direction is measured against the origin.
 */
data class Segment(val start: Float3, val end: Float3) {
    private var previous = Float3(0f)
    private var next = Float3(0f)

    var jump = false
        private set
    var gravity = 0f
        private set

    fun setPrevious(previous: Float3): Segment {
        this.previous = previous
        return this
    }

    fun setNext(next: Float3): Segment {
        this.next = next
        return this
    }

    fun configureWaypoint(jump: Boolean, gravity: Float): Segment {
        this.jump = jump
        this.gravity = gravity

        return this
    }

    val previousDirection
        get() = flatDirection(previous, start)

    val currentDirection
        get() = flatDirection(start, end)

    val nextDirection
        get() = flatDirection(end, next)

    val distance
        get() = (start - end).let { sqrt(dot(it, it)) }

    private fun lookAt(target: Float3) =
        it.telmenia.maninthevox.Quaternion.lookAt(normalize(target), Float3(0f, 1f, 0f))

    private fun flatDirection(from: Float3, to: Float3): Quaternion {
        val direction = to - from
        // When the two points are vertically aligned, this vector is zero, and normalize has no
        // length to divide by.
        val flatDirection = Float3(direction.x, 0f, direction.z) // Ignore Y

        return lookAt(flatDirection)
    }
}
