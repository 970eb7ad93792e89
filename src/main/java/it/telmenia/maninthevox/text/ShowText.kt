/*
 * Builds rows of letter nodes under an anchor. createText adds one child per model from the char
 * set, each with a Transform and, when a model exists, a Voxel. align then spaces every child of
 * the anchor along X, including any children attached earlier. fetchCharSet finds the CharSet
 * component that supplies the models.
 */
package it.telmenia.maninthevox.text

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.node
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelPalette
import it.telmenia.maninthevox.CharSet

/**
 * Inserts [text] as a letters row inside [anchor]. [charSet] defines the
 * models to use for each letter.
 */
fun Content.showText(
    text: String,
    charSet: CharSet,
    anchor: Node,
    alignment: TextAlignment = TextAlignment.Left,
    palette: VoxelPalette? = null
) {
    createText(text, anchor, charSet, palette)
    // Must follow createText, because it positions whatever children the anchor holds.
    align(alignment, anchor)
}

/**
 * Creates a whole letter row as children of [anchor].
 */
private fun Content.createText(
    text: String,
    anchor: Node,
    charSet: CharSet,
    palette: VoxelPalette?
) = charSet.modelsFromString(text)
    .map { model ->
        (create(name = model?.name ?: "(space)") {
            node()
        } as Node).apply {
            addComponent<Transform>()
            // create model if available
            model?.let {
                // A null model is a space: the node keeps its slot in the row but gets no Voxel.
                addComponent<Voxel>().also {
                    it.model.set(model)
                    if (palette != null)
                        it.palette.set(palette)
                }
            }
        }
    }.forEach {
        anchor.attach(it)
    }

private fun align(alignment: TextAlignment, anchor: Node) {
    // Example with 5 children: Left starts at 0, Center at -2 and Right at -5, and child i adds i.
    val xStart = when (alignment) {
        TextAlignment.Left -> 0f
        TextAlignment.Center -> (anchor.children.size - 1) * -0.5f
        TextAlignment.Right -> -anchor.children.size.toFloat()
    }
    // Added after the scale by 5, so with 5 letters Left lands at 2..22, Center at -10..10 and
    // Right at -22..-2.
    val xSpace = when (alignment) {
        TextAlignment.Left -> 2f
        TextAlignment.Center,
        -> 0f

        TextAlignment.Right -> 3f
    }

    anchor.children
        .map { child ->
            child.components.filterIsInstance<Transform>().first()
        }
        .forEachIndexed { i, t ->
            t.position = Float3(xStart + i, y = 0f, z = 0f)
                .times(5f)
                .plus(Float3(xSpace, 0f, 0f))
        }
}

/**
 * Checks this node, then each child depth-first, and returns null only when the whole subtree has
 * no CharSet.
 */
fun fetchCharSet(node: Node): CharSet? {
    node.components.filterIsInstance<CharSet>().firstOrNull()?.let { return it }

    node.children.forEach { child ->
        fetchCharSet(child)?.let { return it }
    }
    return null
}
