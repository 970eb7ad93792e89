/*
 * Tests text display. showText builds one child node per character under an anchor.
 * CharSet.modelsFromString maps characters to voxel models. fetchCharSet finds a CharSet in a node
 * tree. The character set comes from the charSetNode() helper.
 */
package it.telmenia.maninthevox.text

import io.vexel.core.contents.BasicContent
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.CharSet
import it.telmenia.maninthevox.charSetNode
import it.telmenia.maninthevox.node
import it.telmenia.maninthevox.palette
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ShowTextTest {
    private val content = BasicContent("text")
    private val charSet = charSetNode().component<CharSet>()

    @Test
    fun `showText makes one node per character, a space without a model, in the palette given`() {
        val anchor = node("Anchor")
        val palette = palette(4)
        // Names come out lower-case, and the space becomes a node named (space) with no Voxel.
        content.showText("Ab c", charSet, anchor, palette = palette)
        assertEquals(listOf("a", "b", "(space)", "c"), anchor.children.map { it.name })
        assertTrue(anchor.children[2].components.none { it is Voxel })
        assertEquals("b", anchor.children[1].component<Voxel>().model.get().name)
        assertSame(palette, anchor.children[3].component<Voxel>().palette.get())
    }

    @Test
    fun `Left, Center and Right place the letters in five-unit slots about the anchor`() {
        // Slots are five units apart. For three letters, Center puts the middle one at 0, Left
        // starts at 2 and Right ends at -2.
        val expected = mapOf(
            TextAlignment.Left to listOf(2f, 7f, 12f),
            TextAlignment.Center to listOf(-5f, 0f, 5f),
            TextAlignment.Right to listOf(-12f, -7f, -2f),
        )
        expected.forEach { (alignment, xs) ->
            val anchor = node("Anchor")
            content.showText("vox", charSet, anchor, alignment)
            assertEquals(xs, anchor.children.map { it.component<Transform>().position.x }, "$alignment")
        }
    }

    @Test
    fun `models ignore case, digits and the dot have their own, and the rest use the dash`() {
        // The space gives null, 9 and 0 map to _9 and _0, and both ? and _ map to dash.
        assertEquals(
            listOf("a", "b", null, "_9", "_0", "dash", "dash", "dot"),
            charSet.modelsFromString("aB 90?_.").map { it?.name }
        )
    }

    @Test
    fun `fetchCharSet prefers the node's own, then searches the children depth first`() {
        val deep = charSetNode()
        val own = charSetNode()
        // own holds a CharSet and also has a descendant holding another, and its own one is
        // expected to win.
        own.attach(node("Child", deep))
        assertSame(own.component<CharSet>(), fetchCharSet(own))
        // Empty holds no CharSet, so the search goes on into Branch and finds deep; a bare node
        // gives null.
        assertSame(deep.component<CharSet>(), fetchCharSet(node("Root", node("Empty"), node("Branch", deep))))
        assertNull(fetchCharSet(node("Bare")))
    }
}
