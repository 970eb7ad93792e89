/*
 * Opens the room scene and drives its outro animation through one timeline. At the start it sets
 * the camera pose and skybox colours and launches a separate, staggered timeline that grows and
 * flips the front walls into place. Over bars 0 to 8 it brightens the sky and sun, turns the
 * skybox about z, and widens the camera field of view with a sine ease.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Skybox
import it.telmenia.maninthevox.easeInOutSine
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.nodeByName

class OutroRoomScene(
    private val scene: Scene,
    private val content: Content,
    private val time: Time
) {
    /**
     * Loaded once at construction; the `as Node` cast throws if the key yields something else.
     */
    private val room = content.loadByKey("telmenia.it.maninavox.room") as Node

    fun scene() = timeline {
        scene.open(room)

        // Each lookup throws if the named node or its component is absent, so the room must
        // contain Camera, Skybox and FrontWalls.
        val camera = scene.root.nodeByName("Camera")!!
        val cameraTransform = camera.components.filterIsInstance<Transform>().first()
        val cinematographer = camera.components.filterIsInstance<Camera>().first()

        val skybox = scene.root.nodeByName("Skybox")!!
        val skyboxTransform = skybox.components.filterIsInstance<Transform>().first()
        val skyboxView = skybox.components.filterIsInstance<Skybox>().first()

        val frontWallsGroup = scene.root.nodeByName("FrontWalls")!!
        val frontWalls = frontWallsGroup.children.map { node ->
            node.components.filterIsInstance<Transform>().first()
        }

        at(0.0f) {
            // Reversed so the last child of FrontWalls animates first; it runs as its own timeline
            // on the shared time service.
            time.play(frontWallsComeIn(frontWalls.reversed()))
            skyboxView.topColor = Float3(0.0f, 0.49f, 0.59f)
            skyboxView.bottomColor = Float3(0.76f, 0.4f, 0.2f)
            skyboxView.sunlightColor = Float3(1f, 0.79f, 0f)

            cameraTransform.position = Float3(-70f, 70f, 70f)
            cameraTransform.eulerRotation = Float3(-33f, -45f, 0f)
        }

        // Read when the timeline is built, so x and y stay fixed while z sweeps from this starting
        // value to 100.
        val cachedEuler = skyboxTransform.eulerRotation
        from(getBar(0f) to getBar(8f)) { time ->
            skyboxView.skyEmission = lerp(0f, 1f, time)
            skyboxView.sunlightEmission = lerp(0f, 2f, time)
            skyboxView.sunlightSharpness = lerp(0f, 5f, time)

            skyboxTransform.eulerRotation =
                Float3(cachedEuler.x, cachedEuler.y, lerp(cachedEuler.z, 100f, time))
        }

        from(getBar(0f) to getBar(8f)) { time ->
            cinematographer.hFov = lerp(30f, 100f, easeInOutSine(time))
        }
    }

    private fun frontWallsComeIn(frontWalls: List<Transform>) = timeline {
        frontWalls.forEachIndexed { i, it ->
            val time = getBeat(i.toFloat()) * 0.5f
            val duration = getBeat(2f)

            val localTargetSize = Float3(0.25f, 4f, 4f)
            // Captured before animating so y and z hold while x turns from 180 to 0 in step with
            // the scale.
            val localEuler = it.eulerRotation

            from(time to time + duration) { t ->
                it.scale = lerp(Float3(0f), localTargetSize, t)
            }

            from(time to time + duration) { t ->
                it.eulerRotation = Float3(
                    lerp(180f, 0f, t), localEuler.y, localEuler.z
                )
            }
        }

    }
}
