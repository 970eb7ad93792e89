/*
 * Tests WaypointSystem by playing the result of move or moveCycling on the clock from clock(),
 * advancing that clock to chosen times and comparing the mover's position and rotation with points
 * worked out by hand along the path. JUnit makes a new instance for each test, so each test gets
 * its own clock and mover.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.dot
import dev.romainguy.kotlin.math.slerp
import org.junit.jupiter.api.Test
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WaypointSystemTest {
    private val time = clock()
    private val mover = node("Mover").transform()
    private val up = Float3(0f, 1f, 0f)

    /**
     * Values are read as x,z pairs, as the expected positions show: 0,0, 10,0, 10,10 gives
     * waypoints (0,0), (10,0) and (10,10).
     */
    private fun waypoints(vararg xz: Float, jump: Boolean = false) = path("Path", *xz, jump = jump).children

    /**
     * q and -q are the same rotation, so the absolute dot product is compared; above 0.9999 the
     * two unit quaternions almost coincide.
     */
    private fun assertFacing(expected: dev.romainguy.kotlin.math.Quaternion) =
        assertTrue(abs(dot(expected, mover.rotation)) > 0.9999f, "expected $expected, was ${mover.rotation}")

    @Test
    fun `move reaches each waypoint at the speed given, turns at the corner and stops at the last`() {
        time.play(WaypointSystem().move(mover, 5f, waypoints(0f, 0f, 10f, 0f, 10f, 10f)))
        val east = Quaternion.lookAt(Float3(1f, 0f, 0f), up)
        val south = Quaternion.lookAt(Float3(0f, 0f, 1f), up)
        // At speed 5 each 10-unit leg takes 2 s, so at t=1 the mover is halfway along the first
        // leg and faces east.
        time.until(1f)
        assertNear(Float3(5f, 0f, 0f), mover.position)
        assertFacing(east)
        time.until(2f)
        assertNear(Float3(10f, 0f, 0f), mover.position)
        // At t=2 it is on the corner, and its facing is expected halfway between east and south.
        assertFacing(slerp(east, south, 0.5f))
        time.until(3f)
        assertNear(Float3(10f, 0f, 5f), mover.position)
        assertFacing(south)
        // The last leg ends at t=4, so checking at t=6 shows the mover stays at the final
        // waypoint.
        time.until(6f)
        assertNear(Float3(10f, 0f, 10f), mover.position)
    }

    @Test
    fun `a jump waypoint lifts the segment on an arc under its gravity`() {
        time.play(WaypointSystem().move(mover, 10f, waypoints(0f, 0f, 10f, 0f, jump = true)))
        time.until(0.5f)
        // At speed 10 the 10-unit segment takes 1 s, so at 0.5 s x is 5 and y is 6.25, the top of
        // the arc.
        assertNear(Float3(5f, 6.25f, 0f), mover.position)
        time.until(1.5f)
        assertNear(Float3(10f, 0f, 0f), mover.position)
    }

    @Test
    fun `moveCycling closes the path and repeats it, turning only when asked`() {
        time.play(WaypointSystem().moveCycling(mover, 10f, waypoints(0f, 0f, 10f, 0f, 10f, 10f), false))
        // One lap is 10 + 10 + sqrt(200) ≈ 34.1 units, the last being the closing diagonal back to
        // the start, so about 3.41 s at speed 10.
        val lap = (20f + sqrt(200f)) / 10f
        // Two seconds cover both straight legs, and sqrt(200)/20 is half the diagonal, which puts
        // the mover at (5,0,5).
        time.until(2f + sqrt(200f) / 20f)
        assertNear(Float3(5f, 0f, 5f), mover.position, 0.2f)
        // Half a second into the second lap is 5 units along the first leg again.
        time.until(lap + 0.5f)
        assertNear(Float3(5f, 0f, 0f), mover.position, 0.2f)
        // With the last argument false, the rotation stays the identity quaternion.
        assertEquals(dev.romainguy.kotlin.math.Quaternion(), mover.rotation)
    }
}
