/*
 * Builds a beat-timed intro scene. At time zero it opens a loaded node tree, sets up a cat model
 * to walk a cyclic waypoint path, and starts parallel timelines for pulsing floor lights, a
 * rotating frame, an anti-aliasing fade and an orbiting camera. The helpers find their nodes by
 * name or component type with depth-first searches from scene.root, and they are called only
 * inside the at(0.0f) block, after scene.open(intro). Lookups use !! and first(), so a missing
 * node or component throws.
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
import io.vexel.graphics.voxels.components.Voxel

import it.telmenia.maninthevox.LookAt
import it.telmenia.maninthevox.WaypointSystem
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.easeInOutSine
import it.telmenia.maninthevox.easeOutBack
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.pulse

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class CatGoldenBoxScene(
    private val scene: Scene,
    private val content: Content,
    private val waypointSystem: WaypointSystem,
    private val time: Time,
) {
    /**
     * Loaded once when the object is built, and opened when the timeline reaches time zero.
     */
    private val intro = content.loadByKey<Node>("telmenia.it.maninavox.catintruder")

    fun scene() = timeline {
        at(0.0f) {
            scene.open(intro)

            // The children of "Cat Path" are the waypoints in order, and the first one is also the
            // start point.
            val catPath = scene.root.nodeByName("Cat Path")!!.children
            val catNode = scene.root.nodeByName("Cat")!!
            val catTransform = catNode.components.filterIsInstance<Transform>().first()
            val catModel = catNode.children.first()
            val catModelTransform = catModel.components.filterIsInstance<Transform>().first()

            // The Cat gets the model's voxel, the outer transform that the waypoint system moves,
            // and the inner model transform.
            val cat = catModel.components.filterIsInstance<Cat>().first()
            cat.setup(
                catModel.components.filterIsInstance<Voxel>().first(),
                catTransform,
                catModelTransform
            )

            // Waypoint nodes are only markers, so their voxels are hidden
            catPath.forEach { node ->
                val voxel = node.components.filterIsInstance<Voxel>().firstOrNull()
                // Nodes with no voxel are skipped, and only the first voxel on each node is
                // removed.
                if (voxel != null) {
                    node.removeComponent(voxel)
                }
            }

            val catStart = catPath.first().components.filterIsInstance<Transform>().first()
            // Placing the cat on the first waypoint before the move starts keeps it from jumping
            // there on the first frame.
            catTransform.position = catStart.position

            val catMove = waypointSystem.moveCycling(
                toMove = catTransform,
                speed = getBeat(8.0f).let {
                    // Speed is 16 divided by the length of eight beats, so if getBeat(8.0f) is
                    // 4.0f the speed is 4.0f.
                    16.0f / it
                },
                waypoints = catPath
            )
            time.play(catMove)

            time.play(cat.walk())

            val floorLights = scene.root.nodeByName("FloorLights")!!.components.filterIsInstance<Voxel>().first()
            val lightsTimeline = animateLights(floorLights)
            time.play(lightsTimeline)

            val rotatingFrame = scene.root.nodeByName("RotatingFrame")!!.components.filterIsInstance<Transform>().first()
            // The frame turns 730 degrees about y over 32 beats.
            time.play(rotate(rotatingFrame, 730.0f, getBeat(32.0f)))

            time.play(fadeIn())

            time.play(animateCamera())
        }
    }

    private fun fadeIn(): Timeline = timeline {
        val renderParameters = scene.root.nodeByType<RenderParameters>()!!
        from(getBeat(0.0f) to getBeat(1.0f)) {
            // Over the first beat, antiAliasing goes from 500 toward 1.1, shaped by easeOutBack.
            renderParameters.antiAliasing = lerp(500.0f, 1.1f, easeOutBack(it))
        }
    }

    private fun animateCamera() = timeline {
        val camera = scene.root.nodeByName("Camera")!!.components.filterIsInstance<Transform>().first()
        val anchor = scene.root.nodeByName("Anchor")!!.components.filterIsInstance<Transform>().first()
        val target = scene.root.nodeByName("Target")!!.components.filterIsInstance<Transform>().first()
        val lookAt = LookAt(camera)

        // The anchor and target are bound once, and process() then runs on every update for 32
        // beats so the camera follows the moving anchor.
        lookAt.anchor(anchor, target)

        from(0.0f to getBeat(32.0f)) {
            lookAt.process()
        }

        // Four two-beat legs move the anchor in x and z around a square: (-30,-30), (30,-30),
        // (30,30), (-30,30), then back to the start, keeping y unchanged.
        from(getBeat(0.0f) to getBeat(2.0f)) {
            anchor.position = Float3(lerp(-30.0f, 30.0f, easeInOutSine(it)), anchor.position.y, -30.0f)
        }
        from(getBeat(2.0f) to getBeat(4.0f)) {
            anchor.position = Float3(30.0f, anchor.position.y, lerp(-30.0f, 30.0f, easeInOutSine(it)))
        }
        from(getBeat(4.0f) to getBeat(6.0f)) {
            anchor.position = Float3(lerp(30.0f, -30.0f, easeInOutSine(it)), anchor.position.y, 30.0f)
        }
        from(getBeat(6.0f) to getBeat(8.0f)) {
            anchor.position = Float3(-30.0f, anchor.position.y, lerp(30.0f, -30.0f, easeInOutSine(it)))
        }

        // Repeats every eight beats, which is exactly the length of the four legs, so the orbit
        // loops without a gap.
        repeat(getBeat(8.0f))
    }

    private fun animateLights(floorLights: Voxel) = timeline {
        val palette = floorLights.palette.get()
        val materials = palette.materials
        (0 until 6).forEach { index ->
            from(getBeat(index.toFloat()) to getBeat(index + 1.0f)) {
                // Materials 2 through 7 each pulse in turn, one per beat, and the palette is
                // reloaded after each change.
                materials[2 + index].emissive = 3.0f * pulse(it, 0.1f)
                palette.reload()
            }
        }
        repeat(getBeat(6.0f))
    }

    private fun rotate(rotatingFrame: Transform, toAngle: Float, time: Float) = timeline {
        // The base rotation is read once, so every frame offsets from the same start. At progress
        // 0.5 with toAngle 730, y is base.y minus 365.
        val baseRotation = rotatingFrame.eulerRotation
        from(0.0f to time) {
            val yRotation = baseRotation.y - (it * toAngle)
            rotatingFrame.eulerRotation = Float3(baseRotation.x, yRotation, baseRotation.z)
        }
    }

    private fun Node.nodeByName(name: String): Node? {
        // Pre-order search: the node itself is checked before its children, so with duplicate
        // names the first match in child order wins.
        if (this.name == name) return this

        for (child in children) {
            val foundInChild = child.nodeByName(name)
            if (foundInChild != null) {
                return foundInChild
            }
        }

        return null
    }

    /**
     * typeOf captures T as a KType, so the non-inline search can match without reification.
     */
    private inline fun <reified T : Component> Node.nodeByType(): T? = nodeByType<T>(typeOf<T>())

    // Depth-first search for the first component of the given type
    @Suppress("UNCHECKED_CAST")
    private fun <T : Component> Node.nodeByType(type: KType): T? {
        val component: Component? = componentOrNull(type)
        // The cast is unchecked and assumes componentOrNull returned a component of the requested
        // type.
        if (component != null) return component as T

        for (child in children) {
            val foundInChild = child.nodeByType<T>(type)
            if (foundInChild != null) {
                return foundInChild
            }
        }

        return null
    }

}
