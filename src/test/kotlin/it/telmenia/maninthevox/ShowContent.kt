/*
 * Builds named node trees, components and palettes for each scene and writes them as JSON under
 * the keys the scenes load. Small builders (node, transform, voxel, path, anchor, tiles) compose
 * into one tree for each scene key. writeShowContent encodes each tree into the folder under the
 * shared key prefix. Show passes that folder to host and keeps the Time, Scene and Content
 * services that host has just registered. The remaining helpers step a Time clock in FRAME steps
 * and look up nodes and components by name for the assertions.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.length
import io.vexel.core.Engine
import io.vexel.core.contents.BasicContent
import io.vexel.core.contents.Content
import io.vexel.core.contents.Contents
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.contents.scene.node
import io.vexel.core.services.GlobalServices
import io.vexel.core.services.Time
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import io.vexel.graphics.voxels.components.Skybox
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelMaterial
import io.vexel.graphics.voxels.contents.VoxelModel
import io.vexel.graphics.voxels.contents.VoxelPalette
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.characters.Row
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds the nodes, components and palettes the scenes look up, so that every test runs on content
 * written as the engine's JSON and read back through its loader.
 */

/** One frame of the tests' clock: exact in binary, so bar offsets add up without drift. */
const val FRAME = 1f / 64f

/**
 * Children are attached in argument order before setup runs, so setup sees them already in place
 * and later lookups find them in that order.
 */
fun node(name: String, vararg children: Node, setup: Node.() -> Unit = {}): Node =
    BasicContent(name).node().apply {
        children.forEach(::attach)
        setup()
    }

/**
 * Returns the Transform, so callers can set scale or eulerRotation on the same line.
 */
fun Node.transform(x: Float = 0f, y: Float = 0f, z: Float = 0f) =
    addComponent<Transform>().apply { position = Float3(x, y, z) }

fun model(name: String) = VoxelModel(BasicContent(name))

/** Material i has the colour (i, 0, 0), so a colour tells which material it came from. */
fun palette(size: Int = 256) = VoxelPalette(BasicContent("palette")).apply {
    // Every material has roughness 0.5. Only the colour differs, so any other roughness read back
    // was written by a scene.
    materials = List(size) { VoxelMaterial(color = Float3(it.toFloat(), 0f, 0f), roughness = 0.5f) }
}

fun Node.voxel(palette: VoxelPalette = palette()) = addComponent<Voxel>().apply {
    // The model is named after the node, so a Voxel's model name shows which node it belongs to.
    this.palette.set(palette)
    model.set(model(name))
}

/** A path whose waypoints lie at the given (x, z) pairs; a jump path marks its waypoints. */
fun path(name: String, vararg xz: Float, jump: Boolean = false) = node(
    name,
    *(0 until xz.size / 2).map { i ->
        node("$name $i") {
            transform(xz[2 * i], 0f, xz[2 * i + 1])
            voxel(palette(1))
            // Only jump paths get a Waypoint component, with g = 50.
            if (jump) addComponent<Waypoint>().apply { this.jump = true; g = 50f }
        }
    }.toTypedArray()
)

@Suppress("UNCHECKED_CAST")
fun charSetNode() = node("Chars") {
    val charSet = addComponent<CharSet>()
    // Every MutableContentAttachment field of CharSet gets a model named after the field itself,
    // such as a, _9 or dot. isAccessible is set because the fields are read by reflection.
    CharSet::class.java.declaredFields.filter { it.type == MutableContentAttachment::class.java }.forEach {
        it.isAccessible = true
        (it.get(charSet) as MutableContentAttachment<VoxelModel>).set(model(it.name))
    }
}

/**
 * Row's outer node is turned -90 degrees about x. Its model node carries the sit, stand, walk and
 * crouch models the scenes switch between.
 */
fun rowNode() = node("Row", node("Row Model") {
    transform()
    voxel()
    addComponent<Row>().apply {
        sitModel.set(model("sit"))
        standModel.set(model("stand"))
        walkModel.set(model("walk"))
        crouchModel.set(model("crouch"))
    }
}) { transform().eulerRotation = Float3(-90f, 0f, 0f) }

fun catNode() = node("Cat", node("Cat Model") {
    transform()
    voxel()
    addComponent<Cat>().apply {
        standModel.set(model("stand"))
        walkModel1.set(model("walk1"))
        walkModel2.set(model("walk2"))
        restModel.set(model("rest"))
        jumpModel.set(model("jump"))
        sitModel.set(model("sit"))
    }
}) { transform() }

/**
 * Each anchor carries a Voxel with a one-material palette, which the scenes are expected to
 * remove.
 */
fun anchor(name: String, x: Float = 0f, y: Float = 0f, z: Float = 0f) = node(name) { transform(x, y, z); voxel(palette(1)) }

fun cameraNode() = node("Camera") { transform(0f, 20f, 40f); addComponent<Camera>() }

fun renderNode() = node("Render") { addComponent<RenderParameters>() }

/**
 * Four tiles 10 apart along x. enabled decides whether their Voxels start shown.
 */
fun tiles(name: String, enabled: Boolean) = node(
    name,
    *(0 until 4).map { i -> node("$name $i") { transform(i * 10f, 0f, 0f); voxel().enabled = enabled } }.toTypedArray()
)

/**
 * Positions line up with the paths, so the scenes can move objects between them: the Chair at (10,
 * 0, 10) is the last waypoint of JumpInChair Path and the Roomba at (-5, 0, 5) is the first of
 * RoombaStart Path.
 */
fun room() = node(
    "room",
    node("Shelf") { transform(-20f, 0f, -20f).scale = Float3(2f) },
    node("FrontWalls", node("Wall 0") { transform(0f, 0f, 20f) }, node("Wall 1") { transform(20f, 0f, 20f) }) {
        transform(3f, 0f, 3f)
    },
    node("Chair") { transform(10f, 0f, 10f) },
    node("Picture") { transform(0f, 15f, -20f) },
    node("Computer") { transform(15f, 5f, -15f); voxel() },
    node("Speaker L") { transform(5f, 5f, -15f) },
    node("Speaker R") { transform(25f, 5f, -15f) },
    node("Pants") { transform(-10f, 0f, 0f); voxel() },
    node("Roomba") { transform(-5f, 0f, 5f) },
    path("WalkIn Path", 0f, 0f, 10f, 0f, 10f, -10f),
    path("WalkOut Path", 10f, -10f, -10f, -10f, -10f, 0f),
    path("WalkBack Path", -10f, 0f, 0f, 5f),
    path("WalkToChair Path", 0f, 5f, 10f, 5f),
    path("JumpInChair Path", 10f, 5f, 10f, 10f, jump = true),
    path("CatWalk Path", 0f, -5f, 5f, -5f, 5f, 0f),
    path("CatJump Path", -5f, -5f, 0f, -5f, jump = true),
    path("RoombaStart Path", -5f, 5f, 5f, 5f),
    path("CatJumpScared Path", 5f, 0f, 0f, 10f, jump = true),
    path("CatJumpToRoomba Path", 0f, 10f, 5f, 5f, jump = true),
    path("CatRoomba Path", 5f, 5f, 5f, -5f),
    path("CatJumpToFloor Path", 5f, -5f, 0f, -5f, jump = true),
    path("CatJumpToSpeaker Path", 0f, -5f, 5f, -15f, jump = true),
    path("CatJumpToRow Path", 5f, -15f, 10f, 10f, jump = true),
    path("CatJumpToScreen Path", 10f, 10f, 15f, -15f, jump = true),
    path("RoombaBump Path", 5f, -5f, -5f, -5f, -5f, 5f),
    path("JumpToFloor Path", 10f, 10f, 0f, 0f),
    path("Dance Path", 0f, 0f, 10f, 0f, 10f, 10f, 0f, 10f),
    path("CatJumpBackToFloor Path", 15f, -15f, 5f, 0f),
    path("CatDance Path", 5f, 5f, -5f, 5f),
    path("Dance Camera", 0f, 30f, 30f, 0f, 0f, -30f),
    rowNode(),
    catNode(),
    cameraNode(),
    anchor("Initial Anchor", 0f, 20f, 40f),
    anchor("Initial Target"),
    anchor("PantsOn Anchor", -10f, 10f, 20f),
    anchor("PantsOn Target", -10f, 0f, 0f),
    anchor("FaceShot Anchor", 10f, 10f, 20f),
    anchor("FaceShot Target", 10f, 5f, 10f),
    node("RightBackWall") { voxel() },
    node("LeftBackWall") { voxel() },
    tiles("Floor", true),
    tiles("DiscoFloor", false),
    node("Skybox") { transform(); addComponent<Skybox>() },
    renderNode(),
    node("Ball") { transform(0f, 20f, 0f); voxel().enabled = false },
)

/**
 * The Box starts at rotation (10, 20, 0), so the tests can tell when the swing has begun.
 */
fun intro() = node(
    "intro",
    charSetNode(),
    node("Box") { transform().eulerRotation = Float3(10f, 20f, 0f) },
    node("Behelit Anchor") { transform(0f, 10f, 0f) },
    node("Presents Anchor") { transform(0f, -10f, 0f) },
    renderNode(),
)

fun frames() = node(
    "frames",
    node("Box", node("Box Model") { voxel() }) { transform() },
    renderNode(),
    node("Frames", *(0 until 4).map { i -> node("Frame $i") { transform(0f, i * 5f, 0f); voxel() } }.toTypedArray()),
    anchor("Initial Anchor", 0f, 0f, 50f),
    anchor("Initial Target"),
    node("Start Anchor") { transform(0f, 10f, 50f) },
    node("ManInThe Anchor") { transform(-20f, 10f, 30f).eulerRotation = Float3(0f, 30f, 0f) },
    node("Vox Anchor") { transform(20f, 10f, 30f).eulerRotation = Float3(0f, -30f, 0f) },
    node("Target") { transform() },
    node("DemoName", node("Letters", node("Letter") { voxel() })) { transform(0f, 5f, 0f) },
    node("GroupName") { transform(0f, -5f, 0f) },
    cameraNode(),
)

fun catIntruder() = node(
    "catintruder",
    path("Cat Path", 0f, 0f, 10f, 0f, 10f, 10f),
    catNode(),
    node("FloorLights") { voxel() },
    node("RotatingFrame") { transform().eulerRotation = Float3(5f, 40f, 0f) },
    renderNode(),
    cameraNode(),
    node("Anchor") { transform(0f, 20f, 0f) },
    node("Target") { transform() },
)

fun greetings() = node(
    "greetings",
    charSetNode(),
    node("LeftAnchors", *(0 until 4).map { node("Left $it") { transform(-40f, it * 10f, 0f) } }.toTypedArray()),
    node("RightAnchors", *(0 until 4).map { node("Right $it") { transform(40f, it * 10f, 0f) } }.toTypedArray()),
    node("Lights") { voxel() },
)

fun credits() = node(
    "credits",
    charSetNode(),
    renderNode(),
    node("Support") { transform().eulerRotation = Float3(0f, 0f, 15f) },
    *listOf("Nova", "CodeAndArt", "Quill", "Music", "www.telmenia.it").map { name -> node(name) { transform() } }.toTypedArray(),
)

/** Writes every key the scenes load into [folder], in the engine's JSON. */
fun writeShowContent(folder: Path): Path {
    // greetings.charspalette has 32 materials, one for each greeting.
    val contents = mapOf<String, Content>(
        "room" to room(),
        "intro" to intro(),
        "frames" to frames(),
        "catintruder" to catIntruder(),
        "greetings" to greetings(),
        "greetings.charspalette" to palette(32),
        "credits" to credits(),
    )
    // Each key is written as the prefixed key plus .json, and Show.load asks for the same prefix.
    contents.forEach { (key, content) ->
        Files.writeString(folder.resolve("telmenia.it.maninavox.$key.json"), Contents.encode(content))
    }
    return folder
}

/** Writes the show's contents into the folder named by the first argument. */
fun main(args: Array<String>) {
    // The first argument is required. Missing parent folders are created.
    writeShowContent(Files.createDirectories(Path.of(args[0])))
}

/**
 * The host's services over a fresh content folder, as the start registers them.
 */
class Show(folder: Path) {
    /**
     * Declaration order matters: host registers the services first, so the three lookups below
     * return the instances it has just created.
     */
    val engine: Engine = host(writeShowContent(folder))
    val time = GlobalServices.get(Time::class)
    val scene = GlobalServices.get(Scene::class)
    val content = GlobalServices.get(Content::class)

    /**
     * Loads a scene tree by its short key, adding the prefix used when writing.
     */
    fun load(key: String) = content.loadByKey<Node>("telmenia.it.maninavox.$key")
}

/** A clock registered as the Time service, for the parts that play through it. */
fun clock() = Time().also { GlobalServices.register(Time::class, it) }

/** Advances the clock frame by frame until it reaches [seconds]. */
fun Time.until(seconds: Float) {
    // Stops on the first frame at or past seconds. It may overshoot by less than one frame and
    // does nothing if the clock is already there.
    while (now < seconds) advance(FRAME)
}

/**
 * Compares by the length of the difference vector, so the tolerance is a distance in all three
 * axes together.
 */
fun assertNear(expected: Float3, actual: Float3, tolerance: Float = 1e-3f, message: String? = null) =
    kotlin.test.assertTrue(length(expected - actual) <= tolerance, "${message ?: ""} expected $expected, was $actual")

/**
 * !! fails at the lookup when no node has that name.
 */
fun Node.find(name: String) = nodeByName(this, name)!!

/**
 * Looks up the named node and returns its component of type T.
 */
inline fun <reified T : io.vexel.core.contents.scene.Component> Node.at(name: String): T = find(name).component<T>()
