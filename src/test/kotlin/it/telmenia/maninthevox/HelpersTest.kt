/*
 * Tests the shared helpers: LookAt, Speakers, the depth-first node lookups, the easing curves and
 * the bar and beat timing functions. Each test builds small node trees with the builders from
 * ShowContent and checks transforms or plain return values. The tests that animate play a timeline
 * on the Time service that the test class registers, then step that clock frame by frame with
 * until.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.dot
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Skybox
import it.telmenia.maninthevox.scenes.clear
import org.junit.jupiter.api.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class HelpersTest {
    /**
     * clock() registers this Time as the global Time service when the class is constructed, so a
     * timeline passed to time.play runs on the same clock that until advances.
     */
    private val time = clock()

    @Test
    fun `LookAt moves the looker to its anchor and turns it away from the target until cleared`() {
        val looker = node("T").transform(0f, 0f, 0f)
        val anchor = node("T").transform(0f, 0f, 10f)
        // The looker starts at the origin, the anchor is at (0, 0, 10) and the target is 10 units
        // along +x from the anchor.
        val lookAt = LookAt(looker)
        lookAt.anchor(anchor, node("T").transform(10f, 0f, 10f))
        lookAt.process()
        assertEquals(Float3(0f, 0f, 10f), looker.position)
        // (0, -√0.5, 0, √0.5) is a quarter turn about y. The dot product of two unit quaternions
        // is ±1 when they are the same rotation, because q and -q turn alike, so its absolute
        // value is compared against a value just under 1.
        val quarterTurn = dev.romainguy.kotlin.math.Quaternion(0f, -sqrt(0.5f), 0f, sqrt(0.5f))
        assertTrue(abs(dot(quarterTurn, looker.rotation)) > 0.9999f, "${looker.rotation}")
        // Once cleared, process no longer follows the anchor: moving it to (5, 5, 5) leaves the
        // looker where the first process put it.
        lookAt.clear()
        anchor.position = Float3(5f)
        lookAt.process()
        assertEquals(Float3(0f, 0f, 10f), looker.position)
    }

    @Test
    fun `the speakers swell in the first quarter of every beat`() {
        val left = node("T").transform(0f, 0f, 0f)
        val right = node("T").transform(1f, 0f, 0f)
        time.play(Speakers(left, right).beat())
        // At beats 0.125 and 1.125 (an eighth into the first and second beat) both speakers are
        // expected at scale 1.375. At beat 0.5 they are expected back at 1, so the swell repeats
        // every beat and is over by mid-beat.
        val peaks = listOf(0.125f, 0.5f, 1.125f).map { beat ->
            time.until(getBeat(beat))
            listOf(left.scale.x, right.scale.y)
        }
        assertTrue(peaks[0].all { abs(it - 1.375f) < 0.01f } && peaks[2].all { abs(it - 1.375f) < 0.01f })
        assertEquals(listOf(1f, 1f), peaks[1])
    }

    @Test
    fun `the node lookups search depth first, the node before its children`() {
        val nested = node("C") { addComponent<Camera>() }
        val first = node("C", nested)
        val second = node("C") { transform(0f, 0f, 0f) }
        val root = node("Root", node("B", first), second)
        // Depth first means "first", which lies under B, is found before "second", which is a
        // direct child of root. "Node before its children" means first is returned, not nested,
        // which is also named C.
        assertSame(first, nodeByName(root, "C"))
        assertSame(first, root.nodeByName("C"))
        // nested is named C too but is left out of the expected list, so the lookup does not
        // search below a node that matched.
        assertEquals(listOf(first, second), nodesByName(root, "C").toList())
        assertSame(second.component<Transform>(), nodeByType<Transform>(root))
        assertSame(nested.component<Camera>(), root.nodeByType<Camera>())
        // A type that no node carries gives null rather than an exception.
        assertNull(nodeByType<Skybox>(root))
        clear(root)
        assertTrue(root.children.isEmpty())
    }

    @Test
    fun `the easings run from 0 to 1, and a pulse peaks then falls back to 0`() {
        val easings = listOf(
            ::easeInCubic, ::easeOutCubic, ::easeOutBounce, ::easeOutQuint, ::easeInOutSine,
            ::easeInOutExpo, ::easeOutBack, ::easeOutExpo, ::easeInOutCubic, ::easeOutElastic,
        )
        easings.forEach { easing ->
            assertEquals(0f, easing(0f), 1e-5f, "$easing")
            assertEquals(1f, easing(1f), 1e-5f, "$easing")
        }
        // pulse(t, 0.25) is expected to be 0 at t = 0, to peak at 1 at t = 0.25 and to be back at
        // 0 by t = 1.
        assertEquals(listOf(0f, 1f, 0f), listOf(0f, 0.25f, 1f).map { pulse(it, 0.25f) })
        // easeOutBack overshoots past 1 before it settles, so it is the one easing that leaves the
        // range 0 to 1.
        assertTrue(easeOutBack(0.8f) > 1f)
    }

    @Test
    fun `bars, beats and periods follow 125 bpm`() {
        // At 125 bpm a beat is 60 / 125 = 0.48 s and a bar of four beats is 1.92 s. Both the call
        // form and the extension form are checked.
        assertEquals(1.92f, getBar(1f))
        assertEquals(3.84f, 2f.getBar())
        assertEquals(0.48f, getBeat(1f))
        assertEquals(0.96f, 2f.getBeat())
        // period(1, 4) is expected to equal π/2, a quarter of the full turn 2π.
        assertEquals(PI.toFloat() / 2f, period(1f, 4f))
    }
}
