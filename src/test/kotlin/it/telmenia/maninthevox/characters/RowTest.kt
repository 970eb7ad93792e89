/*
 * Tests the Row component. It checks clothes, shown as palette materials 52 to 56 of Row's voxel
 * whose color x is set to a palette index, with 49 when a piece is off. It also checks the
 * walking, sitting, crouching and standing models, moving, turning and rotating the root
 * transform, and process(), which acts on flag fields and clears them. Timed steps are measured in
 * beats through getBeat on the test clock.
 */
package it.telmenia.maninthevox.characters

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.assertNear
import it.telmenia.maninthevox.characters.Row.ClothesPiece
import it.telmenia.maninthevox.clock
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.node
import it.telmenia.maninthevox.rowNode
import it.telmenia.maninthevox.transform
import it.telmenia.maninthevox.until
import it.telmenia.maninthevox.voxel
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RowTest {
    private val time = clock()
    private val rowNode = rowNode()
    private val voxel = rowNode.children.first().component<Voxel>()
    private val transform = rowNode.component<Transform>()
    /**
     * Row sits on the first child, and setup gives it that child's Voxel and the root node's
     * Transform.
     */
    private val row = rowNode.children.first().component<Row>().apply { setup(voxel, transform) }

    /** The palette index each clothes material (shirt, jacket, shoes, pants, shorts) now shows. */
    private fun clothes() = (52..56).map { voxel.palette.get().materials[it].color.x.toInt() }

    private fun model() = voxel.model.get().name

    @Test
    fun `each clothes piece goes on and off, pants over the shorts and the shirt under the jacket`() {
        // getNaked puts 49 in all five slots, the value every later step expects for a piece that
        // is off.
        row.getNaked()
        assertEquals(listOf(49, 49, 49, 49, 49), clothes())
        // Slots run shirt, jacket, shoes, pants, shorts. A shirt alone also colors the jacket slot
        // with 52, and a jacket then shows 53. Pants fill both pants and shorts with 55. Shorts
        // put on under pants change nothing, and removing the pants brings the shorts back as 56.
        // HalfPants sets only the pants slot.
        val steps = listOf(
            { row.putOn(ClothesPiece.Shirt) } to listOf(52, 52, 49, 49, 49),
            { row.putOn(ClothesPiece.Jacket) } to listOf(52, 53, 49, 49, 49),
            { row.takeOff(ClothesPiece.Shirt) } to listOf(49, 53, 49, 49, 49),
            { row.takeOff(ClothesPiece.Jacket) } to listOf(49, 49, 49, 49, 49),
            { row.putOn(ClothesPiece.Shorts) } to listOf(49, 49, 49, 49, 56),
            { row.putOn(ClothesPiece.Pants) } to listOf(49, 49, 49, 55, 55),
            { row.putOn(ClothesPiece.Shorts) } to listOf(49, 49, 49, 55, 55),
            { row.takeOff(ClothesPiece.Pants) } to listOf(49, 49, 49, 49, 56),
            { row.putOn(ClothesPiece.HalfPants) } to listOf(49, 49, 49, 55, 56),
            { row.takeOff(ClothesPiece.Shorts) } to listOf(49, 49, 49, 55, 49),
            { row.putOn(ClothesPiece.Shoes) } to listOf(49, 49, 54, 55, 49),
        )
        // Steps run in order and each builds on the one before, so the index in the message names
        // the step that failed.
        steps.forEachIndexed { i, (step, expected) ->
            step()
            assertEquals(expected, clothes(), "step $i")
        }
    }

    @Test
    fun `the states set their models, the walk mirrors its second step, and a new state stops the last`() {
        val walk = row.walk()
        time.play(walk)
        // At beats 0, 0.6, 1.1, 1.6 and 2.1 the walk alternates walk and stand models, and the
        // second walk frame is mirrored with x scale -1.
        val steps = listOf(0f, 0.6f, 1.1f, 1.6f, 2.1f).map { beat ->
            time.until(getBeat(beat))
            model() to transform.scale.x
        }
        assertEquals(listOf("walk" to 1f, "stand" to 1f, "walk" to -1f, "stand" to 1f, "walk" to 1f), steps)
        // Playing sit stops the walk, and by beat 3 the model is still sit.
        time.play(row.sit())
        assertTrue(walk.stopped)
        time.until(getBeat(3f))
        assertEquals("sit", model())
        // crouch and stand are expected to change the model at play, with no clock advance.
        time.play(row.crouch())
        assertEquals("crouch", model())
        time.play(row.stand())
        assertEquals("stand", model())
    }

    @Test
    fun `putPantsOn crouches, then dresses Row and removes the first voxel of the pants`() {
        row.getNaked()
        // The pants node holds a transform and two voxels, so removing the first voxel leaves
        // exactly one.
        val pants = node("Pants") { transform(); voxel(); voxel() }
        time.play(row.putPantsOn(pants))
        // Row crouches at beat 1.5, and just past beat 2 it stands with 55 in the pants and shorts
        // slots.
        time.until(getBeat(1.5f))
        assertEquals("crouch", model())
        time.until(getBeat(2f) + 0.05f)
        assertEquals("stand", model())
        assertEquals(listOf(49, 49, 49, 55, 55), clothes())
        assertEquals(1, pants.components.count { it is Voxel })
    }

    @Test
    fun `Row moves, turns the short way round, teleports and rotates`() {
        row.teleport(Float3(1f, 2f, 3f))
        // With the 1f argument Row is at x 6, halfway from 1 to 11, when the clock reads 0.5.
        time.play(row.move(Float3(11f, 2f, 3f), 1f))
        time.until(0.5f)
        assertNear(Float3(6f, 2f, 3f), transform.position)
        // Same yaw cases as the cat's turn, with pitch -90 expected to stay unchanged.
        for ((from, to, end) in listOf(Triple(350f, 10f, 370f), Triple(10f, 350f, -10f), Triple(-90f, 0f, 360f))) {
            transform.eulerRotation = Float3(-90f, from, 0f)
            time.play(row.turn(to, 0.25f))
            time.until(time.now + 0.3f)
            assertNear(Float3(-90f, end, 0f), transform.eulerRotation, message = "$from to $to")
        }
        row.rotate(Float3(0f, 90f, 0f))
        assertEquals(Quaternion.fromEuler(Float3(0f, 90f, 0f)), transform.rotation)
    }

    @Test
    fun `process handles each flag once, putting on before taking off, and plays states on the clock`() {
        row.getNaked()
        // clothesPiece holds a ClothesPiece ordinal; putOn is expected to be false again after
        // process().
        row.clothesPiece = ClothesPiece.Pants.ordinal
        row.putOn = true
        row.process()
        assertEquals(55, clothes()[3])
        assertFalse(row.putOn)
        row.clothesPiece = ClothesPiece.Shoes.ordinal
        row.putOn = true
        row.takeOff = true
        // With both flags set for Shoes, putting on runs before taking off, so the shoes end off
        // and only the pants remain.
        row.process()
        assertEquals(listOf(49, 49, 49, 55, 55), clothes())
        assertFalse(row.takeOff)
        // stateToSet holds a Row.State ordinal, and process() must clear setState.
        row.stateToSet = Row.State.Walking.ordinal
        row.setState = true
        row.process()
        assertFalse(row.setState)
        time.until(getBeat(1.1f))
        // At beat 1.1 the walk that process() started shows its mirrored frame, as in the walk
        // test.
        assertEquals("walk" to -1f, model() to transform.scale.x)
    }
}
