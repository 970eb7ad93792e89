/*
 * Drives a voxel character by recolouring clothing slots in its palette, swapping pose models and
 * moving or turning its transform through timelines. setup must run before anything else, because
 * it caches the voxel, transform and palette and records the original clothing colours that putOn
 * later restores. process reads the serialized request flags (putOn, takeOff, setState), applies
 * the chosen piece or state, and clears each flag so it fires once. Every pose method builds a
 * timeline and hands it to changeState, which stops the previously registered one.
 */
package it.telmenia.maninthevox.characters

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Component
import io.vexel.core.contents.scene.Node
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelMaterial
import io.vexel.graphics.voxels.contents.VoxelModel
import io.vexel.graphics.voxels.contents.VoxelPalette
import it.telmenia.maninthevox.getBeat
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.abs
import kotlin.math.sign

@Serializable
class Row(private val content: Content) : Content by content, Component {
    /**
     * Index into ClothesPiece.entries used by process, e.g. 3 selects Jacket; a value outside 0..5
     * throws once a flag is handled.
     */
    var clothesPiece: Int = 0

    /**
     * One-shot request: process puts on the piece at clothesPiece, then resets this to false.
     */
    var putOn: Boolean = false

    var takeOff: Boolean = false

    /**
     * Index into State.entries (0 Standing, 1 Walking, 2 Sitting), read only while setState is
     * true.
     */
    var stateToSet: Int = 0

    var setState: Boolean = false

    /**
     * Pose models that the timelines below swap into the voxel.
     */
    var sitModel: MutableContentAttachment<VoxelModel> = use()
    var standModel: MutableContentAttachment<VoxelModel> = use()
    var walkModel: MutableContentAttachment<VoxelModel> = use()
    var crouchModel: MutableContentAttachment<VoxelModel> = use()

    /**
     * Last pose timeline, kept so changeState can stop it when a new pose starts.
     */
    @Transient
    private var currentState: Timeline? = null

    //State
    private val clothesOn = mutableSetOf(
        ClothesPiece.Pants,
        ClothesPiece.HalfPants,
        ClothesPiece.Shorts,
        ClothesPiece.Jacket,
        ClothesPiece.Shirt,
        ClothesPiece.Shoes,
    )

    //Characters palette

    //Base
    private val baseIndex = 49
    /**
     * Slots run from 49 upward: skin 49, eyes 50, beard 51, then shirt 52, jacket 53, shoes 54,
     * pants 55 and shorts 56.
     */
    private val skinIndex = baseIndex + 0
    private val eyesIndex = baseIndex + 1
    private val beardIndex = baseIndex + 2

    //Clothes
    private val shirtIndex = baseIndex + 3
    private val jacketIndex = baseIndex + 4
    private val shoesIndex = baseIndex + 5
    private val pantsIndex = baseIndex + 6
    private val shortsIndex = baseIndex + 7

    //Inner fields
    @Transient
    private lateinit var palette: VoxelPalette
    @Transient
    private lateinit var voxel: Voxel
    @Transient
    private lateinit var transform: Transform
    /**
     * Replaced in setup; turn keeps its x and z so that only yaw changes.
     */
    @Transient
    private var baseRotation: Float3 = Float3(-90.0F, 0.0F, 0.0F)
    /**
     * Colour writes go through this list and are followed by palette.reload().
     */
    private var materials: List<VoxelMaterial> = emptyList()

    /**
     * Original slot colours captured in setup: putOn writes these back, while takeOff writes
     * skinColor in their place.
     */
    private var skinColor: Float3 = Float3(0.0F)
    private var eyesColor: Float3 = Float3(0.0F)
    private var beardColor: Float3 = Float3(0.0F)
    private var shirtColor: Float3 = Float3(0.0F)
    private var jacketColor: Float3 = Float3(0.0F)
    private var shoesColor: Float3 = Float3(0.0F)
    private var pantsColor: Float3 = Float3(0.0F)
    private var shortsColor: Float3 = Float3(0.0F)


    enum class ClothesPiece {
        Pants, HalfPants, Shorts, Jacket, Shirt, Shoes
    }

    enum class State {
        Standing,
        Walking,
        Sitting,
    }


    /**
     * Slots 49 to 56 must exist in the palette or the list lookups throw. Colours are read here,
     * before any takeOff, so the clothing colours are recorded rather than skin.
     */
    fun setup(voxel: Voxel, transform: Transform) {
        this.voxel = voxel
        this.transform = transform
        this.palette = voxel.palette.get()
        materials = palette.materials
        skinColor = materials[skinIndex].color
        eyesColor = materials[eyesIndex].color
        beardColor = materials[beardIndex].color

        shirtColor = materials[shirtIndex].color
        jacketColor = materials[jacketIndex].color
        shoesColor = materials[shoesIndex].color
        pantsColor = materials[pantsIndex].color
        shortsColor = materials[shortsIndex].color

        baseRotation = transform.eulerRotation
    }

    fun process() {
        if (putOn) {
            putOn(ClothesPiece.entries[clothesPiece])
            putOn = false
        }
        if (takeOff) {
            takeOff(ClothesPiece.entries[clothesPiece])
            takeOff = false
        }
        if (setState) {
            val state = State.entries[stateToSet]

            val newState = when (state) {
                State.Standing -> stand()
                State.Walking -> walk()
                State.Sitting -> sit()
            }
            // The pose method has already registered the timeline as currentState; here it is
            // started on the Time service.
            service(Time::class, "").play(newState)
            setState = false
        }
    }

    /**
     * Pants paints both leg slots in the pants colour; HalfPants paints only the pants slot and
     * leaves the shorts slot as shorts or skin; Shorts skips its slot while Pants is on so the
     * pants colour stays; Shirt also paints the jacket slot unless a Jacket is worn.
     */
    fun putOn(piece: ClothesPiece) {
        clothesOn.add(piece)
        when (piece) {
            ClothesPiece.Pants -> {
                materials[pantsIndex].color = pantsColor
                materials[shortsIndex].color = pantsColor
            }

            ClothesPiece.HalfPants -> {
                materials[pantsIndex].color = pantsColor
                materials[shortsIndex].color = if (clothesOn.contains(ClothesPiece.Shorts)) shortsColor else skinColor
            }

            ClothesPiece.Shorts -> if (!(clothesOn.contains(ClothesPiece.Pants))) {
                materials[shortsIndex].color = shortsColor
            }

            ClothesPiece.Jacket -> {
                materials[jacketIndex].color = jacketColor
            }

            ClothesPiece.Shirt -> {
                materials[shirtIndex].color = shirtColor
                if (!clothesOn.contains(ClothesPiece.Jacket)) {
                    materials[jacketIndex].color = shirtColor
                }
            }

            ClothesPiece.Shoes -> materials[shoesIndex].color = shoesColor

        }
        palette.reload()
    }


    /**
     * Takes off each piece in enum order, reloading the palette after every piece.
     */
    fun getNaked() {
        ClothesPiece.entries.forEach { takeOff(it) }
    }

    /**
     * The piece is removed before the checks, so they see only what remains. E.g. removing Pants
     * while Shorts is on leaves the shorts slot at shortsColor, and removing HalfPants while Pants
     * is on changes nothing.
     */
    fun takeOff(piece: ClothesPiece) {
        clothesOn.remove(piece)
        when (piece) {
            ClothesPiece.Pants -> {
                materials[pantsIndex].color = skinColor
                materials[shortsIndex].color = if (clothesOn.contains(ClothesPiece.Shorts)) shortsColor else skinColor
            }

            ClothesPiece.HalfPants -> if (!(clothesOn.contains(ClothesPiece.Pants))) {
                materials[pantsIndex].color = skinColor
                materials[shortsIndex].color = if (clothesOn.contains(ClothesPiece.Shorts)) shortsColor else skinColor
            }

            ClothesPiece.Shorts -> if (!(clothesOn.contains(ClothesPiece.Pants))) {
                materials[shortsIndex].color = skinColor
            }

            ClothesPiece.Jacket -> {
                materials[jacketIndex].color = if (clothesOn.contains(ClothesPiece.Shirt)) shirtColor else skinColor
            }

            ClothesPiece.Shirt -> {
                materials[jacketIndex].color = if (clothesOn.contains(ClothesPiece.Jacket)) jacketColor else skinColor
                materials[shirtIndex].color = skinColor
            }

            ClothesPiece.Shoes -> materials[shoesIndex].color = skinColor

        }
        palette.reload()
    }

    /**
     * Reads the position once into starting and blends toward target using the segment's callback
     * value.
     */
    fun move(target: Float3, duration: Float) = timeline {
        val starting = transform.position
        from(0f to duration) {
            transform.position = lerp(starting, target, it)
        }
    }

    fun turn(target: Float, duration: Float): Timeline {
        val currentTurn = transform.eulerRotation.y
        // Normalizes both angles into [0, 360), e.g. -90 becomes 270.
        val from = (currentTurn % 360 + 360) % 360
        var to = (target % 360 + 360) % 360
        val sign = sign(from - to)
        // E.g. from 350 to 10: sign is 1 and distance 340, so to becomes 350 + 20 = 370, a 20
        // degree turn instead of 340. From 10 to 350 gives -10.
        val distance = abs((from - to))
        // Take the shorter way around the circle
        to = if (distance < 180) to else from + (360 - distance) * sign
        return timeline {
            from(0f to duration) {
                val turn = lerp(from, to, it)
                // Only yaw is interpolated; x and z come from baseRotation.
                transform.eulerRotation =
                    Float3(baseRotation.x, turn, baseRotation.z)
            }
        }
    }

    fun teleport(position: Float3) {
        transform.position = position
    }

    /**
     * Sets the quaternion directly and leaves baseRotation unchanged, so a later turn uses the
     * earlier x and z.
     */
    fun rotate(rotation: Float3) {
        transform.rotation = Quaternion.fromEuler(rotation)
    }

    /**
     * A single keyframe at beat 0 resets the scale and shows the standing model.
     */
    fun stand() = timeline {
        at(getBeat(0f)) {
            transform.scale = Float3(1f)
            voxel.model.set(standModel.get())
        }
    }.apply { changeState(this) }

    /**
     * Alternates the walk and stand models every half beat and loops every two beats.
     */
    fun walk(): Timeline {
        return timeline {
            at(getBeat(0f)) {
                transform.scale = Float3(1f)
                voxel.model.set(walkModel.get())
            }
            at(getBeat(0.5f)) {
                transform.scale = Float3(1f)
                voxel.model.set(standModel.get())
            }
            at(getBeat(1f)) {
                // Negative x scale mirrors the walk model, so the second step is the mirror image
                // of the first.
                transform.scale = Float3(-1f, 1f, 1f)
                voxel.model.set(walkModel.get())
            }
            at(getBeat(1.5f)) {
                transform.scale = Float3(1f)
                voxel.model.set(standModel.get())
            }
            repeat(getBeat(2f))
        }.apply { changeState(this) }
    }

    fun sit(): Timeline {
        return timeline {
            at(getBeat(0f)) {
                transform.scale = Float3(1f)
                voxel.model.set(sitModel.get())
            }
        }.apply { changeState(this) }
    }

    /**
     * Leaves the scale as it was, so a mirrored scale from walk can remain.
     */
    fun crouch(): Timeline {
        return timeline {
            at(getBeat(0f)) {
                voxel.model.set(crouchModel.get())
            }
        }.apply { changeState(this) }
    }

    fun putPantsOn(pants: Node): Timeline {
        return timeline {
            // Crouches at beat 1. At beat 2 it dresses, stands and removes the first Voxel
            // component from the pants node.
            at(getBeat(1f)) {
                voxel.model.set(crouchModel.get())
            }
            at(getBeat(2f)) {
                // Whichever order is used, both leg slots end up in the pants colour, because
                // Pants paints over the shorts slot.
                putOn(ClothesPiece.Shorts)
                putOn(ClothesPiece.Pants)
                voxel.model.set(standModel.get())

                val toRemove = pants.components.filterIsInstance<Voxel>().firstOrNull()
                if (toRemove != null) {
                    pants.removeComponent(toRemove)
                }
            }
        }.apply { changeState(this) }
    }

    /**
     * Stops the running pose before replacing it, so two pose timelines never stay registered
     * together. currentState is Transient and is not serialized.
     */
    private fun changeState(newState: Timeline) {
        currentState?.stop()
        currentState = newState
    }
}
