/*
 * Plays an intro sequence. The outer timeline opens the intro node graph, finds the character set,
 * the box transform, two text anchors and the render parameters, and starts a second timeline only
 * if all are found. That timeline writes two words, lowers anti-aliasing over two beats, rocks the
 * box for eight beats, then detaches the words.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Component
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import it.telmenia.maninthevox.CharSet
import it.telmenia.maninthevox.easeOutBack
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.period
import it.telmenia.maninthevox.smoothSquare
import it.telmenia.maninthevox.text.fetchCharSet
import it.telmenia.maninthevox.text.showText
import kotlin.math.cos
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class PresentationGoldenBoxScene(
    private val scene: Scene,
    private val content: Content,
    private val time: Time
) {

    private val intro: Node = content.loadByKey("telmenia.it.maninavox.intro") as Node

    fun scene(): Timeline = timeline {
        at(0f) {
            scene.open(intro)
            // Each missing lookup returns from the block without error, so the rocking timeline
            // never starts.
            val charSet = fetchCharSet(scene.root) ?: return@at
            // Only a missing "Box" node takes the early return; if the node exists but has no
            // Transform, first() throws.
            val box = scene.root.nodeByName("Box")
                ?.components?.filterIsInstance<Transform>()?.first() ?: return@at
            val behelitAnchor = scene.root.nodeByName("Behelit Anchor") ?: return@at
            val presentsAnchor = scene.root.nodeByName("Presents Anchor") ?: return@at
            val rparams = scene.root.nodeByType<RenderParameters>() ?: return@at

            time.play(rotateFrames(charSet, box, behelitAnchor, presentsAnchor, rparams))
        }
    }

    private fun rotateFrames(
        charSet: CharSet,
        box: Transform,
        behelitAnchor: Node,
        presentsAnchor: Node,
        rparams: RenderParameters
    ): Timeline = timeline {
        at(0f) {
            println("[ Behelit Presents ]")

            content.showText("behelit", charSet, behelitAnchor)
            content.showText("presents", charSet, presentsAnchor)

            rparams.useTimeAsRandomSeed = true
        }

        // Read once when the timeline is built, so each frame adds its offsets to this start value
        // instead of to the previous frame's rotation.
        val baseRotation = box.eulerRotation
        val length = getBeat(8f)

        from(0f to getBeat(2f)) { progress ->
            rparams.antiAliasing = lerp(500f, 0.01f, easeOutBack(progress))
        }

        from(0f to length) { progress ->
            val timeValue = progress * length

            // tilt around X
            val rise = cos(timeValue.period(getBeat(2f))).unaryMinus()

            // oscillate around Y
            val deg = smoothSquare(
                timeValue.period(getBeat(2f)),
                1.95f
            )

            // X gets the negated cosine, which stays within -1..1, and Y gets ten times the
            // smoothSquare value.
            box.eulerRotation = Float3(
                baseRotation.x + rise,
                baseRotation.y + 10f * deg,
                baseRotation.z + 0f,
            )
        }

        at(length) {
            // Children are copied to a list before detaching, so the loop never walks the
            // collection it is changing.
            behelitAnchor.children.toList().forEach { behelitAnchor.detach(it) }
            presentsAnchor.children.toList().forEach { presentsAnchor.detach(it) }
        }
    }

    /**
     * Depth-first search for the first node named [name], starting from this node.
     */
    private fun Node.nodeByName(name: String): Node? {
        if (this.name == name) return this
        // Children are searched in order and the first hit returns at once, so the earliest
        // duplicate in pre-order wins.
        children.forEach { child ->
            child.nodeByName(name)?.let { return it }
        }
        return null
    }

    /**
     * Reified T is turned into a KType here, because an inline function cannot call itself
     * recursively.
     */
    private inline fun <reified T : Component> Node.nodeByType(): T? = nodeByType(typeOf<T>())

    /**
     * Depth-first search for the first component of the given [type], starting from this node.
     */
    private fun <T : Component> Node.nodeByType(type: KType): T? {
        @Suppress("UNCHECKED_CAST")
        (componentOrNull(type) as T?)?.let { return it }
        children.forEach { child ->
            child.nodeByType<T>(type)?.let { return it }
        }
        return null
    }
}
