/*
 * Tests the Cat component on the node from catNode(). Each state call returns something played on
 * the test clock. Its effect is read back as the voxel model's name and the model node's position
 * and Euler rotation. turn is checked on the outer node's Euler yaw.
 */
package it.telmenia.maninthevox.characters

import dev.romainguy.kotlin.math.Float3
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.assertNear
import it.telmenia.maninthevox.catNode
import it.telmenia.maninthevox.clock
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.until
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CatTest {
    private val time = clock()
    private val catNode = catNode()
    private val modelNode = catNode.children.first()
    private val voxel = modelNode.component<Voxel>()
    private val transform = catNode.component<Transform>()
    private val modelTransform = modelNode.component<Transform>()
    /**
     * Cat sits on the model node but is given the outer node's Transform as well as the model's
     * own.
     */
    private val cat = modelNode.component<Cat>().apply { setup(voxel, transform, modelTransform) }

    private fun pose() = Triple(voxel.model.get().name, modelTransform.position, modelTransform.eulerRotation)

    @Test
    fun `each state sets its model and pose`() {
        val lying = Float3(-90f, 0f, 0f)
        val states = listOf(
            cat::stand to Triple("stand", Float3(0f, 3f, 0f), lying),
            cat::rest to Triple("rest", Float3(0f, 3f, 0f), lying),
            cat::jump to Triple("jump", Float3(0f, 3f, 0f), lying),
            { cat.sit(1f) } to Triple("sit", Float3(0f, 4.5f, -1f), lying),
            cat::annoy to Triple("jump", Float3(0f, 3f, 0f), Float3(-180f, 0f, 0f)),
        )
        // Each pose is checked right after play, before the clock moves, so a state sets its model
        // and pose at once.
        states.forEach { (state, expected) ->
            time.play(state())
            assertEquals(expected, pose())
        }
        // annoy was played last, and 1.1 beats later the model has dropped from y 3 to 2.
        time.until(time.now + getBeat(1.1f))
        assertEquals(2f, modelTransform.position.y)
        time.play(cat.walk(2f))
        // Sampled every half beat, the walk shows walk2 and then walk1.
        val models = List(2) {
            time.until(time.now + getBeat(0.5f))
            voxel.model.get().name
        }
        assertEquals(listOf("walk2", "walk1"), models)
    }

    @Test
    fun `turn takes the short way round`() {
        // Each triple is start, target and expected end yaw: 350 to 10 ends at 370, 10 to 350 at
        // -10, and -90 to 0 at 360. So the end angle is not folded back into 0 to 360.
        for ((from, to, end) in listOf(Triple(350f, 10f, 370f), Triple(10f, 350f, -10f), Triple(-90f, 0f, 360f))) {
            transform.eulerRotation = Float3(0f, from, 0f)
            time.play(cat.turn(to, 0.25f))
            // 0.3 s is past the 0.25 s the turn is given, so the turn has finished.
            time.until(time.now + 0.3f)
            assertNear(Float3(0f, end, 0f), transform.eulerRotation, message = "$from to $to")
        }
    }

    @Test
    fun `a new state stops the previous one`() {
        val walk = cat.walk()
        time.play(walk)
        time.play(cat.sit())
        // sit stops the walk played before it, and at beat 3 the model is still sit.
        assertTrue(walk.stopped)
        time.until(getBeat(3f))
        assertEquals("sit", voxel.model.get().name)
    }
}
