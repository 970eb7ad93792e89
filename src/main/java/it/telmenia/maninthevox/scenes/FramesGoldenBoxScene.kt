/*
 * Opens the frames scene and plays its choreographed intro. scene() returns a timeline whose
 * time-zero step opens the loaded node, looks up named transforms, palettes and render parameters,
 * and then hands a nested timeline to time.play. That nested timeline carries the bar-based
 * sequence: a camera flight between anchor transforms, a wobbling box, a chain of frames that
 * follow one another, pulsing character materials, and a closing dissolve and sweep. The Timeline
 * extension helpers only add tracks to whichever timeline they are called on, and lookAt must be
 * assigned in the time-zero step before the nested timeline uses it.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.slerp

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
import io.vexel.graphics.voxels.contents.VoxelPalette

import it.telmenia.maninthevox.LookAt
import it.telmenia.maninthevox.easeInOutCubic
import it.telmenia.maninthevox.easeInOutExpo
import it.telmenia.maninthevox.easeOutBack
import it.telmenia.maninthevox.easeOutExpo
import it.telmenia.maninthevox.easeOutQuint
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.period
import it.telmenia.maninthevox.pulse
import it.telmenia.maninthevox.smoothSquare

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FramesGoldenBoxScene(
    private val scene: Scene,
    private val content: Content,
    private val time: Time,
) {
    /**
     * Assigned in the time-zero step of scene(); touching it earlier throws.
     */
    private lateinit var lookAt: LookAt

    private val intro: Node = content.loadByKey("telmenia.it.maninavox.frames") as Node

    fun scene() = timeline {
        at(0f) {
            scene.open(intro)

            // Lookups below use !!, so any missing named node throws when the scene opens.
            val boxNode = nodeByName(scene.root, "Box")!!
            val box = boxNode.component<Transform>()
            // Palette of the box's first child; the final sweep mutates its second material's
            // roughness.
            val boxPalette = boxNode.children.first().component<Voxel>().palette.get()

            val renderParameters = nodeByType<RenderParameters>(scene.root)!!

            // Child order defines the chain: the first frame is driven directly and each later
            // frame follows the one before it.
            val frameNodes = nodeByName(scene.root, "Frames")?.children!!
            val frames = frameNodes.map { it.component<Transform>() }
            val frameVoxels = frameNodes.map { it.component<Voxel>() }

            val initialAnchor = nodeByName(scene.root, "Initial Anchor")!!.component<Transform>()
            val initialTarget = nodeByName(scene.root, "Initial Target")!!.component<Transform>()

            val startAnchor = nodeByName(scene.root, "Start Anchor")!!.component<Transform>()

            val manInTheAnchor = nodeByName(scene.root, "ManInThe Anchor")!!.component<Transform>()

            val voxAnchor = nodeByName(scene.root, "Vox Anchor")!!.component<Transform>()

            val target = nodeByName(scene.root, "Target")!!.component<Transform>()

            val demoName = nodeByName(scene.root, "DemoName")!!
            val demoNameTransform = demoName.component<Transform>()
            // Palette of the first grandchild of DemoName; beatMaterials writes the character
            // pulses into it.
            val charactersPalette = demoName.children.first().children.first().component<Voxel>().palette.get()

            val groupNameTransform = nodeByName(scene.root, "GroupName")!!.component<Transform>()


            val cameraTransform = nodeByName(scene.root, "Camera")!!.component<Transform>()
            lookAt = LookAt(cameraTransform)

            time.play(timeline {
                comeIn(renderParameters)
                animateBox(box, getBar(3f), getBar(1f))

                animateFirstFrame(frames.first())

                animateLinkedFrames(frames)


                at(getBar(0f)) {
                    lookAt.anchor(initialAnchor, initialTarget)
                    // The titles are shifted +10 on Z here and shifted back by the same 10 at bar
                    // 4, restoring their original positions.
                    demoNameTransform.position = demoNameTransform.position + Float3(0f, 0f, 10f)
                    groupNameTransform.position = groupNameTransform.position + Float3(0f, 0f, 10f)
                }

                // These values are read while the nested timeline is being built, before any of
                // its steps run.
                val fromRotation = cameraTransform.rotation
                val fromPosition = initialAnchor.position
                val startPosition = startAnchor.position
                val startRotation = startAnchor.rotation

                val manInThePosition = manInTheAnchor.position
                val manInTheRotation = manInTheAnchor.rotation

                val voxPosition = voxAnchor.position
                val voxRotation = voxAnchor.rotation

                at(getBar(4f)) {
                    lookAt.clear()
                }

                // The three camera flights chain end to end: bars 3 to 4 from the initial to the
                // start anchor, bar 4 to bar 7 plus a beat to ManInThe, then on to Vox at bar 12.
                from(getBar(3f) to getBar(4f)) {
                    cameraTransform.position = lerp(fromPosition, startPosition, easeInOutCubic(it))
                    cameraTransform.rotation = slerp(fromRotation, startRotation, easeInOutCubic(it))
                }


                at(getBar(4f)) {
                    demoNameTransform.position = demoNameTransform.position - Float3(0f, 0f, 10f)
                    groupNameTransform.position = groupNameTransform.position - Float3(0f, 0f, 10f)
                }

                from(getBar(4f) to getBar(7f)+ getBeat(1f)) {
                    cameraTransform.position = lerp(startPosition, manInThePosition, easeOutExpo(it))
                    cameraTransform.rotation = slerp(startRotation, manInTheRotation, easeOutExpo(it))
                }

                // Per-material pulse lengths in beats: 2.5, 1 and 2.5.
                val durations = arrayOf(getBeat(2.5f), getBeat(1f), getBeat(2.5f))

                // Materials 1 to 3 start at bar 6 plus 3.8 beats; materials 4 to 6 use the same
                // pattern at bar 10 plus 3.8 beats.
                beatMaterials(1..3,durations, charactersPalette, getBar(6f) + getBeat(3.8f))

                from(getBar(7f)+ getBeat(1f) to getBar(12f)) {
                    cameraTransform.position = lerp(manInThePosition, voxPosition, easeOutExpo(it))
                    cameraTransform.rotation = slerp(manInTheRotation, voxRotation, easeOutExpo(it))
                }

                beatMaterials(4..6, durations, charactersPalette, getBar(10f) + getBeat(3.8f))

                // Built here but only played at bar 12; the sweep from bar 16 stops it.
                val dissolve = timeline {
                    comeIn(renderParameters)
                    repeat(getBeat(1f))
                }

                at(getBar(12f)) {
                    time.play(timeline {
                        // For one beat the camera is pinned to the initial anchor on every update.
                        from(0f to getBeat(1f)) {
                            cameraTransform.position = initialAnchor.position
                            cameraTransform.rotation = initialAnchor.rotation
                        }
                    })

                    time.play(dissolve)
                    // A second box wobble of 8 bars with a zero-length attenuation range.
                    time.play(timeline { animateBox(box, getBar(8f), getBar(0f)) })
                }

                // Runs on every update for the first 20 bars; the anchor and clear calls at bars
                // 0, 4 and 16 change what it does between updates.
                from(0f to getBar(20f)) {
                    lookAt.process()
                }

                at(getBar(16f)) {
                    demoNameTransform.position = demoNameTransform.position - Float3(0f, 0f, 100f)
                    groupNameTransform.position = groupNameTransform.position - Float3(0f, 0f, 100f)
                    lookAt.anchor(initialAnchor, initialTarget)
                }

                // The sweep runs 60 units along X, from -30 to +30, offset 10 back on Z from the
                // initial anchor's position.
                val start = initialAnchor.position + Float3(-30f, 0f, -10f)

                val end = initialAnchor.position + Float3(30f, 0f, -10f)

                from(getBar(16f) to getBar(20f)) {
                    // Set on every update of the sweep, so the dissolve is stopped again each
                    // time.
                    renderParameters.antiAliasing = 1.1f
                    dissolve.stop()

                    // Worked example with 4 frames: after one quarter beat the step is 1, so frame
                    // 0 gets offset 3 - (0+1)%4 = 2 and frame 3 gets 3 - (3+1)%4 = 3, rotating the
                    // offsets by one place per quarter beat.
                    val time = it * getBar(4f)
                    frameVoxels.forEachIndexed { index, voxel ->
                        voxel.paletteOffset = frameVoxels.size - 1 - (index + floor(time / getBeat(0.25f)).toInt()) % frameVoxels.size
                    }

                    // Moves the anchor transform itself, which lookAt was re-anchored to at bar
                    // 16.
                    initialAnchor.position = lerp(start, end, easeInOutExpo(it))

                    // Roughness oscillates around 0.393 by up to 0.38, that is, between 0.013 and
                    // 0.773.
                    boxPalette.materials[1].roughness = 0.393f + 0.38f * -sin(period(it, getBeat(0.5f)))
                    boxPalette.reload()

                }

                // Scheduled just after bar 20 so it lands after the sweep's range closes and
                // resets the base roughness.
                at(getBar(20f) + 0.1f) {
                    boxPalette.materials[1].roughness = 0.393f
                    boxPalette.reload()
                }

            })

        }
    }

    /**
     * Gives each material in the range its own pulse window. The n-th material starts n beats
     * after start and lasts durations[n], so durations needs at least as many entries as the
     * range. Example: for 1..3 with 2.5, 1 and 2.5, material 1 pulses over beats 0 to 2.5,
     * material 2 over 1 to 2, and material 3 over 2 to 4.5.
     */
    private fun Timeline.beatMaterials(
        materialIndices: IntRange,
        durations: Array<Float>,
        charactersPalette: VoxelPalette,
        start: Float,
    ) {
        val materials = charactersPalette.materials

        materialIndices.forEachIndexed { beat, index ->
            val startBeat = start + getBeat(beat.toFloat())
            val endBeat = startBeat + durations[beat]
            from(startBeat to endBeat) {
                // The pulse value drives emissive from 0 to 10 and colour from (0, 0.5, 1) to
                // white.
                val pulse = pulse(it, getBeat(0.25f))
                materials[index].let {
                    it.emissive = lerp(0f, 10f, pulse)
                    it.color = lerp(Float3(0f, 0.5f, 1f), Float3(1f), pulse)
                }
                charactersPalette.reload()
            }
        }
    }

    /**
     * Turns off the time-based random seed and eases anti-aliasing from 500 to 1.1 over two beats.
     */
    private fun Timeline.comeIn(renderParameters: RenderParameters) {
        at(0f) {
            renderParameters.useTimeAsRandomSeed = false
        }
        from(0f to getBeat(2f)) {
            renderParameters.antiAliasing = lerp(500f, 1.1f, easeOutBack(it))
        }
    }

    /**
     * Plays a separate timeline at zero that captures the frame's Euler rotation when it starts,
     * then over half a beat adds up to 33 on Y and a 2.5-amplitude wave on Z.
     */
    private fun Timeline.animateFirstFrame(frame: Transform) {
        at(0f) {
            time.play(timeline {
                var currentRotation = Float3(0f)
                at(0f) {
                    currentRotation = frame.eulerRotation
                }
                // FIRST FRAME MOVEMENT
                from(0f to getBeat(0.5f)) {
                    frame.eulerRotation = Float3(
                        currentRotation.x,
                        currentRotation.y + easeOutQuint(it) * 33f,
                        currentRotation.z + 2.5f * sin(period(it, getBeat(1f)))
                    )
                }

                repeat(getBeat(1f))
            })
        }
    }

    // chain movement
    private fun Timeline.animateLinkedFrames(frames: List<Transform>) {
        // The zip pairs each frame with its predecessor, so frame 1 follows frame 0, frame 2
        // follows frame 1, and so on.
        frames.drop(1).zip(frames).forEach {
            val (current, linked) = it
            from(0f to getBeat(1000f)) {
                // Each update moves the rotation an eighth of the way toward the predecessor, so
                // motion spreads down the chain with increasing lag.
                current.rotation = slerp(current.rotation, linked.rotation, 0.125f)
            }
        }
    }

    /**
     * The base rotation is read when this is called. The attenuation range continues the wave from
     * t = mainDuration, so it has no phase jump, and it blends the offset down to zero at the end.
     */
    private fun Timeline.animateBox(box: Transform, mainDuration: Float, attenuationDuration: Float) {
        val baseRotation = box.eulerRotation
        from(0f to mainDuration) {
            val t = it * mainDuration
            val cosWave = -cos(period(t, getBeat(2f)))

            val squareWave = smoothSquare(period(t, getBeat(2f)), 1.95f)

            box.eulerRotation = baseRotation + Float3(cosWave, 10f * squareWave, 0f)
        }

        from(mainDuration to mainDuration + attenuationDuration) {
            val t = mainDuration + it * attenuationDuration
            val cosWave = -cos(period(t, getBeat(2f)))

            val squareWave = smoothSquare(period(t, getBeat(2f)), 1.95f)

            val toAttenuate = Float3(cosWave, 10f * squareWave, 0f)

            val attenuated = lerp(toAttenuate, Float3(0f), easeInOutCubic(it))
            box.eulerRotation = baseRotation + attenuated
        }

    }

    // Depth-first search for the first node with the given name
    private fun nodeByName(node: Node, name: String): Node? {
        // Preorder: a node is matched before its children, and the first match in child order
        // wins.
        if (node.name == name) return node
        node.children.forEach { child ->
            nodeByName(child, name)?.let { return it }
        }
        return null
    }

    private inline fun <reified T : Component> nodeByType(node: Node): T? = nodeByType(node, typeOf<T>())

    // Depth-first search for the first component of the given type
    @Suppress("UNCHECKED_CAST")
    private fun <T : Component> nodeByType(node: Node, type: KType): T? {
        // A node's own component is checked before any child is searched.
        node.componentOrNull(type)?.let { return it as T }
        node.children.forEach { child ->
            nodeByType<T>(child, type)?.let { return it }
        }
        return null
    }
}

/**
 * The children are copied into a list first so that detaching does not change the collection being
 * iterated.
 */
fun clear(node: Node) = node.children.toList().forEach(node::detach)
