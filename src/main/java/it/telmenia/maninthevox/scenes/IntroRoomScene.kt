/*
 * Builds and runs the intro cutscene in a voxel room scene. A single timeline opens the room
 * model, looks up the named nodes it needs (furniture, walls, characters, paths, camera anchors)
 * and hides marker visuals. It then plays a nested, beat-timed timeline that drives the camera,
 * furniture, the Row and Cat characters, the screen and the speakers. The Row and LookAt instances
 * are kept in fields so a per-tick block can call their process methods while the cutscene runs.
 * The private helpers wrap waypoint movement, scaling and wall removal, and each one hands its
 * timelines to Time for playback.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.*

import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel

import it.telmenia.maninthevox.LookAt
import it.telmenia.maninthevox.Screen
import it.telmenia.maninthevox.Speakers
import it.telmenia.maninthevox.WaypointSystem
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.characters.Row
import it.telmenia.maninthevox.easeOutBounce
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.nodeByName

/**
 * Holds the scene, content loader, waypoint mover and Time service that every scheduled step uses;
 * nothing runs until the timeline returned by scene() is played.
 */
class IntroRoomScene(
    private val scene: Scene,
    private val content: Content,
    private val waypointSystem: WaypointSystem,
    private val time: Time,
) {

    /**
     * The room is loaded once, when the object is constructed, and opened later inside the
     * timeline; the cast throws if the content under this key is not a Node.
     */
    private val room = content.loadByKey("telmenia.it.maninavox.room") as Node
    /**
     * Set during the opening step so the per-tick block can call process() on it; it stays null
     * until then.
     */
    private var sceneRow: Row? = null
    private var lookAt: LookAt? = null
    /**
     * Kept so the looping beat can be stopped at the end of the cutscene.
     */
    private var speakersBeating: Timeline? = null

    /**
     * All node lookups sit inside at(0f), so they run only after scene.open(room) has put the room
     * under scene.root.
     */
    fun scene(): Timeline =
        timeline {
            at(0f) {
                scene.open(room)
                // Each lookup ends in !! or first(), so a missing node or component throws instead
                // of returning null, and the room must contain every name used here.
                val shelf = scene.root.nodeByName("Shelf")?.components?.filterIsInstance<Transform>()?.first()!!
                val frontWalls = scene.root.nodeByName("FrontWalls")!!.let {
                    // The walls are returned as their children's transforms, and the parent
                    // group's own transform is moved to the origin as a side effect.
                    it.children.map { node -> node.components.filterIsInstance<Transform>().first() }.also { _ ->
                        it.components.filterIsInstance<Transform>().first().position = Float3(0f, 0f, 0f)
                    }
                }
                val chair = scene.root.nodeByName("Chair")?.components?.filterIsInstance<Transform>()?.first()!!
                val picture = scene.root.nodeByName("Picture")?.components?.filterIsInstance<Transform>()?.first()!!
                val computerNode = scene.root.nodeByName("Computer")!!
                val computer = computerNode.components.filterIsInstance<Transform>().first()
                // The computer's voxel palette is handed to Screen, which uses it when it draws
                // the screen effects.
                val palette = computerNode.components.filterIsInstance<Voxel>().first().palette.get()
                val screen = Screen(palette)
                val speakerL = scene.root.nodeByName("Speaker L")?.components?.filterIsInstance<Transform>()?.first()!!
                val speakerR = scene.root.nodeByName("Speaker R")?.components?.filterIsInstance<Transform>()?.first()!!
                val speakers = Speakers(speakerL, speakerR)
                val pants = scene.root.nodeByName("Pants")!!
                val pantsTransform = pants.components.filterIsInstance<Transform>().first()
                val walkInNodes = scene.root.nodeByName("WalkIn Path")?.children!!
                val walkOutNodes = scene.root.nodeByName("WalkOut Path")?.children!!
                val walkBackNodes = scene.root.nodeByName("WalkBack Path")?.children!!
                val walkToChairNodes = scene.root.nodeByName("WalkToChair Path")?.children!!
                val jumpInChairNodes = scene.root.nodeByName("JumpInChair Path")?.children!!
                val catWalkPathNodes = scene.root.nodeByName("CatWalk Path")?.children!!
                val catJumpPathNodes = scene.root.nodeByName("CatJump Path")?.children!!
                val rowNode = scene.root.nodeByName("Row")!!
                val rowModelNode = rowNode.children.first()
                val rowModel = rowModelNode.components.filterIsInstance<Voxel>().first()
                val rowTransform = rowNode.components.filterIsInstance<Transform>().first()
                // The Row component sits on the model child, but setup also receives the parent's
                // transform, which is the one the waypoint helpers move.
                val row = rowModelNode.components.filterIsInstance<Row>().first().also {
                    it.setup(rowModel, rowTransform)
                }
                sceneRow = row
                val catNode = scene.root.nodeByName("Cat")!!
                val catModelNode = catNode.children.first()
                val catModel = catModelNode.components.filterIsInstance<Voxel>().first()
                val catTransform = catNode.components.filterIsInstance<Transform>().first()
                val catModelTransform = catModelNode.components.filterIsInstance<Transform>().first()
                // Cat uses the same split: the parent transform is moved along paths, and the
                // model child's transform is passed in as well.
                val cat = catModelNode.components.filterIsInstance<Cat>().first().also {
                    it.setup(catModel, catTransform, catModelTransform)
                }
                val roomba = scene.root.nodeByName("Roomba")?.components?.filterIsInstance<Transform>()?.first()!!
                // The order here matters only because the original scales are captured with map
                // over this same list, and scaleIn pairs them back by index.
                val furniture = listOf(
                    shelf, computer, chair, picture, speakerL, speakerR, pantsTransform, roomba,
                )
                val cameraNode = scene.root.nodeByName("Camera")!!
                val camera = cameraNode.components.filterIsInstance<Camera>().first()
                val cameraTransform = cameraNode.components.filterIsInstance<Transform>().first()
                // The camera transform is wrapped by LookAt, which is anchored to the initial
                // anchor and target nodes.
                lookAt = LookAt(cameraTransform)
                val initialAnchorNode = scene.root.nodeByName("Initial Anchor")!!
                val initialTargetNode = scene.root.nodeByName("Initial Target")!!
                val initialAnchor = initialAnchorNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                val initialTarget = initialTargetNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                lookAt?.anchor(initialAnchor, initialTarget)
                val pantsOnAnchorNode = scene.root.nodeByName("PantsOn Anchor")!!
                val pantsOnTargetNode = scene.root.nodeByName("PantsOn Target")!!
                val pantsOnAnchor = pantsOnAnchorNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                val pantsOnTarget = pantsOnTargetNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                val faceShotAnchorNode = scene.root.nodeByName("FaceShot Anchor")!!
                val faceShotTargetNode = scene.root.nodeByName("FaceShot Target")!!
                val faceShotAnchor = faceShotAnchorNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                val faceShotTarget = faceShotTargetNode.let {
                    it.components.filterIsInstance<Transform>().first()
                }
                // Pure camera markers; their voxel models are removed before playback so they
                // never show.
                val anchors = listOf(
                    initialAnchorNode, initialTargetNode,
                    pantsOnAnchorNode, pantsOnTargetNode,
                    faceShotAnchorNode, faceShotTargetNode,
                )

                // Strips the voxel visuals from the path waypoint children so that only the
                // transforms used for movement remain.
                removeWaypointVisuals(scene.root)

                // The whole cutscene is a second timeline played from within the opening step, and
                // every beat offset below is counted inside it.
                time.play(timeline {

                    // Prepare
                    val furnitureScales = furniture.map { it.scale }
                    // The original scales must be captured before this line, because after it
                    // every piece of furniture is at zero scale, ready for the roll-in.
                    furniture.forEach { it.scale = Float3(0f) }
                    anchors.forEach { node ->
                        node.components.filterIsInstance<Voxel>().firstOrNull()?.let { voxel ->
                            node.removeComponent(voxel)
                        }
                    }
                    row.getNaked()
                    // Calls process() on the character and the camera rig for every tick of the
                    // first 14 bars, which keeps animation and camera aiming current while the
                    // other steps run.
                    from(0f to getBar(14f)) {
                        sceneRow?.process()
                        lookAt?.process()
                    }

                    at(0f) {
                        println("[ Camera zoom-in ]")
                        time.play(row.crouch())
                        time.play(cat.rest())
                    }
                    from(getBeat(0f) to getBeat(5f)) {
                        // The field of view starts wide at 150 and settles to 30 over five beats,
                        // and the bounce easing makes it overshoot and rebound on the way in.
                        camera.hFov = lerp(150f, 30f, easeOutBounce(it))
                    }
                    at(getBeat(4f)) {
                        println("[ Front walls fade ]")
                        time.play(removeFrontWalls(frontWalls))
                    }
                    at(getBeat(6f)) {
                        println("[ Furniture roll-in ]")
                        // Restores each piece to the scale captured earlier, with a bounce, over
                        // two beats.
                        scaleIn(duration = getBeat(2f), scaleTargets = furniture, targetScales = furnitureScales)
                    }
                    at(getBeat(8f)) {
                        println("[ Walk to chest ]")
                        walk(row, rowTransform, walkInNodes)
                    }
                    at(getBeat(10f)) {
                        time.play(row.crouch())
                    }
                    at(getBeat(16f)) {
                        println("[ Walk to pants ]")
                        walk(row, rowTransform, walkOutNodes)
                    }
                    at(getBeat(18f)) {
                        time.play(row.stand())
                    }
                    at(getBeat(20f)) {
                        println("[ Pants on ]")
                        // The qualified name points at the class field; the camera is moved to the
                        // pants framing and the field of view is widened to 60.
                        this@IntroRoomScene.lookAt?.anchor(pantsOnAnchor, pantsOnTarget)
                        camera.hFov = 60f
                        time.play(row.putPantsOn(pants))
                    }
                    // A snap zoom from 60 to 20 that lasts only an eighth of a beat, close to a
                    // cut.
                    from(getBeat(23f) to getBeat(23.125f)) {
                        camera.hFov = lerp(60f, 20f, it)
                    }
                    at(getBeat(24f)) {
                        println("[ Walk to cat ]")
                        // Returns to the initial framing; the initial target is the transform that
                        // is later moved to follow the cat.
                        this@IntroRoomScene.lookAt?.anchor(initialAnchor, initialTarget)
                        camera.hFov = 30f
                        walk(row, rowTransform, walkBackNodes)
                    }
                    at(getBeat(26f)) {
                        time.play(row.crouch())
                    }
                    at(getBeat(28f)) {
                        time.play(cat.stand())
                    }
                    at(getBeat(32f)) {
                        time.play(row.stand())
                    }
                    at(getBeat(34f)) {
                        time.play(cat.rest())
                    }
                    // Starts half a beat after the stand at 32, and ends where the beat-34 jump
                    // path takes over.
                    at(getBeat(32.5f)) {
                        println("[ Walk to chair ]")
                        walk(row, rowTransform, walkToChairNodes)
                    }
                    at(getBeat(34f)) {
                        println("[ Jump in chair ]")
                        // Jump, turn and sit overlap: the jump and the 180 degree turn both begin
                        // at beat 34, and the sit starts one beat later.
                        jump(rowTransform, jumpInChairNodes)
                    }
                    at(getBeat(34f)) {
                        time.play(row.turn(180f, getBeat(1f)))
                    }
                    at(getBeat(35f)) {
                        time.play(row.sit())
                    }
                    at(getBeat(36f)) {
                        println("[ Turn on screen ]")
                        time.play(screen.turnOn(getBeat(1f)))
                    }
                    at(getBeat(37f)) {
                        time.play(screen.showConsole(getBeat(3f)))
                    }
                    from(getBeat(38f) to getBeat(40f)) {
                        camera.hFov = lerp(30f, 25f, it)
                    }
                    // On each tick the initial target moves 5% of the remaining way toward a point
                    // 10 units above the cat; with 20 units left it moves 1, then 0.95 of the 19
                    // still left, so the camera eases after the cat while it jumps and walks.
                    from(getBeat(38f) to getBeat(48f)) { progress ->
                        val target = catTransform.position + Float3(0f, 10f, 0f)
                        initialTarget.position = lerp(initialTarget.position, target, 0.05f)
                    }
                    at(getBeat(40f)) {
                        println("[ Speakers beat ]")
                        // The beat is stored before it is played so that the step at 56.1 can stop
                        // it.
                        speakersBeating = speakers.beat()
                        time.play(speakersBeating!!)
                        // The two arguments given to showShader are 8 and the length of eight
                        // beats, which is as long as the face shot that follows.
                        time.play(screen.showShader(8f, getBeat(8f)))
                    }
                    at(getBeat(40f)) {
                        jump(cat, catTransform, catJumpPathNodes)
                    }
                    at(getBeat(41f)) {
                        walk(cat, catTransform, catWalkPathNodes)
                    }
                    at(getBeat(45f)) {
                        time.play(cat.rest())
                    }
                    at(getBeat(48f)) {
                        println("[ Face shot ]")
                        time.play(screen.showConsole(getBeat(8f)))
                        this@IntroRoomScene.lookAt?.anchor(faceShotAnchor, faceShotTarget)
                    }
                    from(getBeat(48f) to getBeat(56f)) {
                        // Widens from 60 to 70 over the eight beats of the face shot.
                        camera.hFov = lerp(60f, 70f, it)
                    }
                    at(getBeat(56.1f)) {
                        // Ends the cutscene: the camera rig is released, the field of view reset
                        // to 30 and the speaker loop stopped.
                        this@IntroRoomScene.lookAt?.clear()
                        camera.hFov = 30f
                        speakersBeating?.stop()
                    }
                })
            }
        }

    /**
     * Each wall gets its own staggered shrink and flip, and all of them are gathered into one
     * returned timeline.
     */
    private fun removeFrontWalls(frontWalls: List<Transform>) =
        timeline {
            frontWalls.forEachIndexed { index, wall ->
                val offset = getBeat(index.toFloat()) * 0.25f
                val duration = getBeat(1f)
                // Scale and rotation are captured once, before the blocks run, so each tick
                // interpolates from the original values instead of compounding on the last frame.
                val fromScale = wall.scale
                val rotation = wall.eulerRotation
                from(offset to offset + duration) {
                    wall.scale = lerp(fromScale, Float3(0f), it)
                }
                from(offset to offset + duration) {
                    // X is swept from an absolute 0 to 180 degrees whatever its starting value,
                    // while Y and Z keep their captured values.
                    val xDeg = lerp(0f, 180f, it)
                    wall.eulerRotation = Float3(xDeg, rotation.y, rotation.z)
                }
            }
        }

    private fun walk(
        row: Row,
        rowTransform: Transform,
        waypoints: List<Node>,
    ) {
        // Moves at 10 units per beat and plays the walk animation alongside, whatever the length
        // of the path.
        time.play(waypointSystem.move(rowTransform, 10f / getBeat(1f), waypoints))
        time.play(row.walk())
    }

    private fun jump(
        rowTransform: Transform,
        waypoints: List<Node>,
    ) {
        // The speed is set so that the first leg takes exactly one beat; a list with fewer than
        // two waypoints throws at positions[1].
        val positions = waypoints.take(2).map { it.components.filterIsInstance<Transform>().first().position }
        val distance = length(positions[1] - positions[0])
        val velocity = distance / getBeat(1f)
        // Unlike the cat jump, this passes an extra true flag to move and plays no jump animation
        // of its own.
        time.play(waypointSystem.move(rowTransform, velocity, waypoints, true))
    }

    private fun walk(
        cat: Cat,
        catTransform: Transform,
        waypoints: List<Node>
    ) {
        // Same speed as the Row walk; cat.walk is given 2f.
        time.play(waypointSystem.move(catTransform, 10f / getBeat(1f), waypoints))
        time.play(cat.walk(2f))
    }

    private fun jump(
        cat: Cat,
        catTransform: Transform,
        waypoints: List<Node>,
    ) {
        // As with the Row jump, the first leg takes one beat, and at least two waypoints are
        // needed.
        val positions = waypoints.take(2).map { it.components.filterIsInstance<Transform>().first().position }
        val distance = length(positions[1] - positions[0])
        val velocity = distance / getBeat(1f)
        time.play(waypointSystem.move(catTransform, velocity, waypoints))
        time.play(cat.jump())
    }

    /**
     * Schedules a single block that eases every target from zero up to its paired scale with a
     * bounce.
     */
    private fun scaleIn(
        duration: Float,
        scaleTargets: List<Transform>,
        targetScales: List<Float3>,
    ) {
        time.play(timeline {
            from(0f to duration) {
                // zip pairs the lists by index and stops at the shorter one, so any extra
                // transforms or scales are ignored.
                scaleTargets.zip(targetScales).forEach { (toScale, targetScale) ->
                    toScale.scale = lerp(Float3(0f, 0f, 0f), targetScale, easeOutBounce(it))
                }
            }
        })
    }

}

/**
 * Removes the voxel visuals from the children of the path and camera waypoint nodes.
 */
fun removeWaypointVisuals(sceneRoot: Node) {
    // Names that are not found are dropped by mapNotNull, so this works for rooms that lack some
    // of the paths; a repeated name just runs the removal again on the same children.
    return listOf(
        "WalkIn Path",
        "WalkOut Path",
        "WalkBack Path",
        "WalkToChair Path",
        "JumpInChair Path",
        "CatWalk Path",
        "CatJump Path",
        "RoombaStart Path",
        "CatJumpScared Path",
        "CatJumpToRoomba Path",
        "CatRoomba Path",
        "RoombaStart Path",
        "CatJumpToFloor Path",
        "CatJumpToSpeaker Path",
        "CatJumpToRow Path",
        "CatJumpToScreen Path",
        "RoombaBump Path",
        "JumpToFloor Path",
        "Dance Path",
        "CatJumpBackToFloor Path",
        "CatDance Path",
        "Dance Camera"
    )
        .mapNotNull {
            // nodeByName looks up each path or camera group from the root.
            sceneRoot.nodeByName(it)
        }.flatMap {
            // Only direct children are affected, and each one loses just its first Voxel
            // component.
            it.children
        }.forEach { node ->
            node.components.filterIsInstance<Voxel>().firstOrNull()?.let { voxel ->
                node.removeComponent(voxel)
            }
        }
}
