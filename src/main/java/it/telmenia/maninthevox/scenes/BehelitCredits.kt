/*
 * Builds the credits-scene timeline. At time zero it opens the loaded credits node, caches the
 * render parameters, the "Support" transform and a character set found in the tree, then places
 * five text labels on named anchor nodes. Two ranged tracks follow: anti-aliasing eases from 500
 * down to 1.5 over two beats, and the support sways around its starting Euler rotation for 32
 * beats. Both ranged tracks read fields that only the time-zero step fills, so they depend on that
 * step running first.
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
import it.telmenia.maninthevox.nodeByName
import it.telmenia.maninthevox.period
import it.telmenia.maninthevox.text.fetchCharSet
import it.telmenia.maninthevox.text.showText
import kotlin.math.cos
import kotlin.math.sin
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class BehelitCredits(
    private val scene: Scene,
    private val content: Content,
    private val time: Time,
) {
    /**
     * Loaded once at construction; the cast throws if the content under this key is not a Node.
     */
    private val credits: Node = content.loadByKey("telmenia.it.maninavox.credits") as Node
    /**
     * These four fields stay at their defaults until the time-zero step of scene() assigns them.
     */
    private var charSet: CharSet? = null
    private var renderParameters: RenderParameters? = null
    private var support: Transform? = null
    private var baseRotation = Float3()

    fun scene(): Timeline = timeline {
        at(0.0F) {
            scene.open(credits)
            renderParameters = nodeByType<RenderParameters>(scene.root)
            support = scene.root.nodeByName("Support")
                ?.components?.filterIsInstance<Transform>()?.first()
            charSet = fetchCharSet(scene.root)
            // Captured once so the sway adds offsets to a fixed base instead of compounding on the
            // previous frame's rotation.
            baseRotation = support!!.eulerRotation
            // Each anchor lookup uses !!, so a missing named node throws when the scene opens.
            val codeCreditAnchor = scene.root.nodeByName("Nova")!!
            content.showText("nova", charSet!!, codeCreditAnchor)
            val codeAndArtAnchor = scene.root.nodeByName("CodeAndArt")!!
            content.showText("code art", charSet!!, codeAndArtAnchor)
            val musicCreditAnchor = scene.root.nodeByName("Quill")!!
            content.showText("quill", charSet!!, musicCreditAnchor)
            val musicAnchor = scene.root.nodeByName("Music")!!
            content.showText("music", charSet!!, musicAnchor)
            val linkAnchor = scene.root.nodeByName("www.telmenia.it")!!
            content.showText("www.voxelcrew.example", charSet!!, linkAnchor)
        }
        from(0.0F to getBeat(2.0F)) {
            // At the start of the range the value is 500 and at the end it is 1.5.
            renderParameters?.antiAliasing = lerp(500F, 1.5F, easeOutBack(it))
        }
        from(0.0F to getBeat(32.0F)) {
            // X uses the sine and Y the cosine of the same phase, so the offset traces a circle of
            // radius 5 around the base while Z stays fixed.
            support?.eulerRotation = Float3(
                baseRotation.x + 5.0F * sin(period(it, 0.5F)),
                baseRotation.y + 5.0F * cos(period(it, 0.5F)),
                baseRotation.z
            )
        }
    }

    /**
     * Reified wrapper that captures T's KType for the non-inline search below.
     */
    private inline fun <reified T : Component> nodeByType(node: Node): T? = nodeByType(node, typeOf<T>())

    // Depth-first search for the first component of the given type in the node tree.
    @Suppress("UNCHECKED_CAST")
    private fun <T : Component> nodeByType(node: Node, type: KType): T? {
        // The current node is checked before its children; the unchecked cast relies on
        // componentOrNull returning a component of the requested type.
        node.componentOrNull(type)?.let { return it as T }
        return node.children.firstNotNullOfOrNull { nodeByType<T>(it, type) }
    }
}
