/*
 * Opens a loaded room and builds a bar-and-beat timeline for it. First it opens the room node tree
 * and looks up named nodes and their components: speakers, camera, anchor and target, render
 * parameters, the computer's palette, the cat, the roomba and several waypoint paths. Then it
 * passes one inner timeline to time.play, whose at and from entries fire at bar and beat offsets.
 * These entries ease the camera's field of view and aim point, move the cat and roomba along
 * paths, and start cat pose clips and screen console phases. The fields lookAt and speakersBeating
 * are set at bar 0 so that later entries can reach them.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.LookAt
import it.telmenia.maninthevox.Screen
import it.telmenia.maninthevox.Speakers
import it.telmenia.maninthevox.WaypointSystem
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.easeOutBack
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.nodeByName
import it.telmenia.maninthevox.nodeByType

/**
 * Every timeline that scene() produces is started through time, and every path move is delegated
 * to waypointSystem.
 */
class CatRoomScene(
    private val scene: Scene,
    private val content: Content,
    private val waypointSystem: WaypointSystem,
    private val time: Time,
) {
    /**
     * Loaded once at construction and opened when the timeline block returned by scene() runs.
     */
    private val room = content.loadByKey<Node>("telmenia.it.maninavox.room")
    /**
     * Stays null until the bar-0 entry creates it, so the per-frame aiming block reaches it only
     * through a safe call.
     */
    private var lookAt: LookAt? = null
    /**
     * Held so that the bar-16 entry can stop the beat timeline that the bar-0 entry started.
     */
    private var speakersBeating: Timeline? = null

    fun scene() = timeline {
        scene.open(room)

        // Every lookup fails loudly: the !! throws if no node has the name, and first() throws if
        // the node has no component of that type.
        val speakerL = scene.root.nodeByName("Speaker L")!!.components.filterIsInstance<Transform>().first()
        val speakerR = scene.root.nodeByName("Speaker R")!!.components.filterIsInstance<Transform>().first()
        val speakers = Speakers(speakerL, speakerR)

        val initialAnchor =
            scene.root.nodeByName("Initial Anchor")!!.components.filterIsInstance<Transform>().first()
        val initialTarget = scene.root.nodeByName("Initial Target")!!.components.filterIsInstance<Transform>()
            .first()
        val cameraTransform = scene.root.nodeByName("Camera")!!.components.filterIsInstance<Transform>().first()
        // The "Camera" node is searched twice, once for its Transform and once for its Camera
        // component.
        val camera = scene.root.nodeByName("Camera")!!.components.filterIsInstance<Camera>().first()
        val renderParameters =
            scene.root.nodeByType<RenderParameters>()!!
        // The Screen is built from the palette of the first Voxel on the "Computer" node.
        val palette = scene.root.nodeByName("Computer")!!.components.filterIsInstance<Voxel>().first().palette.get()
        val screen = Screen(palette)

        // The first child of the "Cat" node holds the model's Voxel, Transform and Cat component,
        // while the parent's Transform is what the path moves drive.
        val catModel = scene.root.nodeByName("Cat")!!.children.first()
            .components.filterIsInstance<Voxel>().first()
        val catTransform = scene.root.nodeByName("Cat")!!.components.filterIsInstance<Transform>().first()
        val catModelTransform = scene.root.nodeByName("Cat")!!.children.first()
            .components.filterIsInstance<Transform>().first()
        val cat = scene.root.nodeByName("Cat")!!.children.first()
            .components.filterIsInstance<Cat>().first().apply {
                // Runs before any clip is scheduled, so that every later cat call works with the
                // model, body and model transforms handed over here.
                setup(catModel, catTransform, catModelTransform)
            }

        val roombaTransform = (scene.root.nodeByName("Roomba")!!).components.filterIsInstance<Transform>().first()
        // Each path is the child list of its named node and is passed to the waypoint system as it
        // stands.
        val roombaStartPath = (scene.root.nodeByName("RoombaStart Path")!!).children
        val catJumpScaredPathNodes = (scene.root.nodeByName("CatJumpScared Path")!!).children
        val catJumpToRoombaPathNodes = (scene.root.nodeByName("CatJumpToRoomba Path")!!).children
        val catRoombaPathNodes = (scene.root.nodeByName("CatRoomba Path")!!).children
        val catJumpToFloorPathNodes = (scene.root.nodeByName("CatJumpToFloor Path")!!).children
        val catJumpToSpeakerPathNodes = (scene.root.nodeByName("CatJumpToSpeaker Path")!!).children
        val catJumpToRowPathNodes = (scene.root.nodeByName("CatJumpToRow Path")!!).children
        val catJumpToScreenNodes = (scene.root.nodeByName("CatJumpToScreen Path")!!).children
        val roombaBumpNodes = (scene.root.nodeByName("RoombaBump Path")!!).children

        time.play(
            timeline {
                // Starts the speaker beat, sets the field of view to 30 and anchors LookAt to the
                // initial anchor and target. It also begins a console phase that lasts four bars.
                at(getBar(0f)) {
                    speakersBeating = speakers.beat()
                    time.play(speakersBeating!!)

                    camera.hFov = 30f
                    lookAt = LookAt(cameraTransform)
                    lookAt?.anchor(initialAnchor, initialTarget)
                    time.play(screen.showConsole(getBar(4f)))
                    screen.emit(2f)
                }

                // The field of view moves linearly from 30 to 25 as the progress value goes from 0
                // to 1, so it is 27.5 halfway through.
                from(getBeat(0f) to getBar(8f)) { camera.hFov = lerp(30f, 25f, it) }
                // Moves the aim point 5% of the remaining way toward a point 10 units above the
                // cat on each call. With a gap of 20 units, one call leaves 19. How fast it closes
                // therefore depends on how often the entry runs.
                from(0f to getBar(8f)) {
                    val target = catTransform.position + Float3(0f, 10f, 0f)
                    initialTarget.position =
                        lerp(initialTarget.position, target, .05f)
                }
                // The aim point eases the same way toward the fixed point (0, 7, 0) while the
                // field of view widens back from 25 to 30.
                from(getBar(8f) to getBar(9f)) {
                    val target = Float3(0f, 7f, 0f)
                    initialTarget.position =
                        lerp(initialTarget.position, target, .05f)

                    camera.hFov = lerp(25f, 30f, it)
                }

                // Speeds are written as distance divided by one beat's length. If getBeat(1f)
                // returns 0.5, the roomba moves at 5 / 0.5 = 10 units per time unit.
                at(getBar(1f)) {
                    time.play(
                        waypointSystem.move(
                            roombaTransform,
                            5f / getBeat(1f),
                            roombaStartPath,
                        ),
                    )
                }

                // The path move and the jump clip start together, so the body travels while the
                // model plays its jump.
                at(getBar(1f) + getBeat(1f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            9f / getBeat(1f),
                            catJumpScaredPathNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                // One beat after the jump the cat walks and turns 135 degrees over one beat, then
                // sits on the next beat.
                at(getBar(1f) + getBeat(2f)) {
                    time.play(cat.walk(2f))
                    time.play(cat.turn(135f, getBeat(1f)))
                }

                at(getBar(1f) + getBeat(3f)) {
                    time.play(cat.sit())
                }

                // Second jump, following the same pattern of a path move plus a jump clip at the
                // same moment.
                at(getBar(3f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            7.9057f / getBeat(1f),
                            catJumpToRoombaPathNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                at(getBar(3f) + getBeat(1f)) {
                    time.play(cat.sit(1f))
                }

                // The cat and the roomba follow the same path at the same speed from the same
                // moment, so they travel together.
                at(getBar(3f) + getBeat(2f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            2.5f / getBeat(1f),
                            catRoombaPathNodes,
                        ),
                    )
                    time.play(
                        waypointSystem.move(
                            roombaTransform,
                            2.5f / getBeat(1f),
                            catRoombaPathNodes,
                        ),
                    )
                }

                // Console phases at bars 2, 4, 6 and 8 pass 4, 3, 2 and 1. Each of the first three
                // lasts two bars, until the next one starts, and the last lasts ten bars.
                at(getBar(2f)) { time.play(screen.showConsole(getBar(2f), 4)) }

                at(getBar(4f)) { time.play(screen.showConsole(getBar(2f), 3)) }

                at(getBar(6f)) { time.play(screen.showConsole(getBar(2f), 2)) }

                at(getBar(8f)) { time.play(screen.showConsole(getBar(10f), 1)) }

                // Starts at bar 8 with the cat's jump to the floor, but as a separate entry. The
                // roomba cycles its bump path instead of making a single pass.
                at(getBar(8f)) {
                    time.play(
                        waypointSystem.moveCycling(
                            roombaTransform,
                            2.5f / getBeat(1f),
                            roombaBumpNodes,
                            false,
                        ),
                    )
                }

                at(getBar(8f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            5f / getBeat(1f),
                            catJumpToFloorPathNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                at(getBar(8f) + getBeat(1f)) {
                    time.play(cat.stand())
                }

                at(getBar(8f) + getBeat(2f)) {
                    time.play(cat.sit())
                }

                // The annoy clip runs from bar 9 until the cat sits again on beat 1 of bar 11.
                at(getBar(9f)) {
                    time.play(cat.annoy())
                }

                at(getBar(11f) + getBeat(1f)) {
                    time.play(cat.sit())
                }

                at(getBar(12f) + getBeat(1f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            6.5f / getBeat(1f),
                            catJumpToSpeakerPathNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                // The jump to the row starts one beat after the jump to the speaker, so the second
                // path move overlaps the first one's end.
                at(getBar(12f) + getBeat(2f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            10.84f / getBeat(1f),
                            catJumpToRowPathNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                at(getBar(12f) + getBeat(3f)) {
                    time.play(cat.walk())
                    time.play(cat.turn(180f, getBeat(1f)))
                }

                at(getBar(13f) + getBeat(1f)) {
                    time.play(cat.rest())
                }

                at(getBar(14f)) {
                    time.play(cat.stand())
                }

                at(getBar(15f)) {
                    time.play(
                        waypointSystem.move(
                            catTransform,
                            5f / getBeat(1f),
                            catJumpToScreenNodes,
                        ),
                    )
                    time.play(cat.jump())
                }

                // Anti-aliasing rises from 1.1 to 500 over the last two beats before bar 16,
                // shaped by easeOutBack.
                from(getBar(15f) + getBeat(2f) to getBar(16f)) {
                    renderParameters.antiAliasing = lerp(1.1f, 500.0f, easeOutBack(it))
                }
                // Keep the camera aimed at its target for the whole scene
                from(0f to getBar(16f)) {
                    // The safe call covers any run of this block before the bar-0 entry has
                    // assigned lookAt.
                    lookAt?.process()
                }

                at(getBar(16f)) {
                    // The safe call does nothing if the bar-0 entry never assigned the beat
                    // timeline.
                    speakersBeating?.stop()
                }
            },
        )
    }
}
