/*
 * Cat is a serializable scene component that delegates Content to a wrapped instance and animates
 * a voxel character through Timelines. Once setup supplies the voxel and the two transforms, each
 * pose method builds a timeline that swaps the voxel model and places the model transform. It then
 * passes that timeline to changeState, which stops the previous pose, and returns it. turn
 * animates the outer transform's yaw instead and skips changeState, so it can run alongside a
 * pose.
 */
package it.telmenia.maninthevox.characters

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Component
import io.vexel.core.math.lerp
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelModel
import it.telmenia.maninthevox.getBeat
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.abs
import kotlin.math.sign

@Serializable
class Cat(private val content: Content) : Content by content, Component {
    @Transient
    private lateinit var voxel: Voxel
    @Transient
    private lateinit var transform: Transform
    @Transient
    private lateinit var modelTransform: Transform
    /**
     * Holds the most recent pose timeline. It is null until the first pose call and is not
     * serialized.
     */
    @Transient
    private var currentState: Timeline? = null
    /**
     * Unlike the transient fields, these model attachments are part of the serialized state.
     */
    var standModel: MutableContentAttachment<VoxelModel> = use()
    var walkModel1: MutableContentAttachment<VoxelModel> = use()
    var walkModel2: MutableContentAttachment<VoxelModel> = use()
    var restModel: MutableContentAttachment<VoxelModel> = use()
    var jumpModel: MutableContentAttachment<VoxelModel> = use()
    var sitModel: MutableContentAttachment<VoxelModel> = use()
    /**
     * This must run before turn or any pose timeline fires, because reading an uninitialized
     * lateinit property throws.
     */
    fun setup(voxel: Voxel, transform: Transform, modelTransform: Transform) {
        this.voxel = voxel
        this.transform = transform
        this.modelTransform = modelTransform
    }
    fun stand(): Timeline {
        val timeline = timeline {
            at(0f) {
                voxel.model.set(standModel.get())
                modelTransform.position = Float3(0f, 3f, 0f)
                modelTransform.eulerRotation = Float3(-90f, 0f, 0f)
            }
        }
        changeState(timeline)
        return timeline
    }
    /**
     * Shows walkModel1 at 0 and walkModel2 at one beat divided by speed, then loops every two
     * beats divided by speed. For example, speed 2 swaps frames every half beat.
     */
    fun walk(speed: Float = 1f): Timeline {
        val timeline = timeline {
            at(0f) {
                voxel.model.set(walkModel1.get())
                modelTransform.position = Float3(0f, 3f, 0f)
                modelTransform.eulerRotation = Float3(-90f, 0f, 0f)
            }
            at(1f.getBeat() / speed) {
                voxel.model.set(walkModel2.get())
            }
            repeat(2f.getBeat() / speed)
        }
        changeState(timeline)
        return timeline
    }
    fun rest(): Timeline {
        val timeline = timeline {
            at(0f.getBeat()) {
                voxel.model.set(restModel.get())
                modelTransform.position = Float3(0f, 3f, 0f)
                modelTransform.eulerRotation = Float3(-90f, 0f, 0f)
            }
        }
        changeState(timeline)
        return timeline
    }
    fun jump(): Timeline {
        val timeline = timeline {
            at(0f.getBeat()) {
                voxel.model.set(jumpModel.get())
                modelTransform.position = Float3(0f, 3f, 0f)
                modelTransform.eulerRotation = Float3(-90f, 0f, 0f)
            }
        }
        changeState(timeline)
        return timeline
    }
    /**
     * Sitting lifts the model to 3.5 plus raise and shifts it back one unit on z. For example,
     * raise 0.5 gives y 4.
     */
    fun sit(raise: Float = 0f): Timeline {
        val timeline = timeline {
            at(0f.getBeat()) {
                voxel.model.set(sitModel.get())
                modelTransform.position = Float3(0f, 3.5f + raise, -1f)
                modelTransform.eulerRotation = Float3(-90f, 0f, 0f)
            }
        }
        changeState(timeline)
        return timeline
    }
    /**
     * Flips the model to -180 on x and bobs it between y 3 and y 2, one beat each, looping every
     * two beats.
     */
    fun annoy(): Timeline {
        val timeline = timeline {
            at(0f.getBeat()) {
                voxel.model.set(jumpModel.get())
                modelTransform.position = Float3(0f, 3f, 0f)
                modelTransform.eulerRotation = Float3(-180f, 0f, 0f)
            }
            at(1f.getBeat()) {
                modelTransform.position = Float3(0f, 2f, 0f)
            }
            repeat(2f.getBeat())
        }
        changeState(timeline)
        return timeline
    }
    fun turn(target: Float, duration: Float): Timeline {
        val currentTurn = transform.eulerRotation.y
        // Kotlin % keeps the sign of the dividend, so adding 360 and taking % again maps any angle
        // into 0 to 360. For example, -30 becomes 330.
        val from = ((currentTurn % 360) + 360) % 360
        val to0 = ((target % 360) + 360) % 360
        val sign = sign(from - to0)
        val distance = abs(from - to0)
        // Picks the short way round by unwrapping to past 360 or below 0. For example, from 350 to
        // target 10: distance 340, sign +1, so to = 370. From 10 to target 350: sign -1, so to =
        // -10.
        val to = if (distance < 180) to0 else from + (360 - distance) * sign          //TODO: careful about getting the right angle! There is no direction information
        return timeline {
            from(0f to duration) {
                val turn = lerp(from, to, it)
                // This overwrites the x and z rotation with zero on every step.
                transform.eulerRotation = Float3(0f, turn, 0f)
            }
        }
    }

    private fun changeState(timeline: Timeline) {
        currentState?.stop()
        currentState = timeline
    }

}
