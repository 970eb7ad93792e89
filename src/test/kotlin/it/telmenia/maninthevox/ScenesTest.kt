/*
 * Plays each scene class on its own over the content that Show writes, then checks what it has
 * done at chosen bar and beat marks. Each test builds a Show and passes the scene's timeline to
 * time.play. It then advances the clock with until or advance and reads transforms, materials,
 * cameras, render parameters and skybox values from nodes found by name. The test palettes give
 * material i the colour (i, 0, 0). A colour read back therefore shows which material it was copied
 * from, and any other value shows that the scene wrote it.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.scene.Node
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import io.vexel.graphics.voxels.components.Skybox
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.scenes.BehelitCredits
import it.telmenia.maninthevox.scenes.CatGoldenBoxScene
import it.telmenia.maninthevox.scenes.CatRoomScene
import it.telmenia.maninthevox.scenes.DanceRoom
import it.telmenia.maninthevox.scenes.FramesGoldenBoxScene
import it.telmenia.maninthevox.scenes.GreetingsScene
import it.telmenia.maninthevox.scenes.IntroRoomScene
import it.telmenia.maninthevox.scenes.OutroRoomScene
import it.telmenia.maninthevox.scenes.PresentationGoldenBoxScene
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ScenesTest {
    @TempDir
    lateinit var folder: Path

    /**
     * The colour of material 49 in the test palette. Finding it on other indices shows those
     * materials were set to 49's colour.
     */
    private val skin = Float3(49f, 0f, 0f)

    /**
     * Child names in order, used to read which letters a text anchor holds.
     */
    private fun Node.letters() = children.map { it.name }

    /**
     * Reads a material from the palette attached to the node's Voxel. Palettes built here hold 256
     * materials, except the one-material palettes on anchors and waypoints.
     */
    private fun Node.material(index: Int) = component<Voxel>().palette.get().materials[index]

    /**
     * The intro is played both by its own test and before the dance room, which starts from the
     * state the intro leaves behind.
     */
    private fun Show.playIntro() {
        time.play(IntroRoomScene(scene, content, WaypointSystem(), time).scene())
    }

    @Test
    fun `the presentation writes both words, swings the box for 8 beats, then detaches the letters`() {
        val show = Show(folder)
        show.time.play(PresentationGoldenBoxScene(show.scene, show.content, show.time).scene())
        val root = show.scene.root
        val behelit = root.find("Behelit Anchor")
        assertEquals("behelit".map { "$it" }, behelit.letters())
        assertEquals("presents".map { "$it" }, root.find("Presents Anchor").letters())
        // The second letter sits at x = 7, so letters are laid out along x from the anchor.
        assertEquals(7f, behelit.children[1].component<Transform>().position.x)
        val render = root.at<RenderParameters>("Render")
        assertTrue(render.useTimeAsRandomSeed)
        show.time.until(getBeat(1f))
        // intro() starts the Box at euler x = 10, so any other value after one beat shows the
        // swing has begun.
        assertNotEquals(10f, root.at<Transform>("Box").eulerRotation.x)
        show.time.until(getBeat(2f))
        assertEquals(0.01f, render.antiAliasing)
        // By beat 8 both anchors are expected to have lost their letters, and the box to have come
        // to rest at (9, 20, 0).
        show.time.until(getBeat(8f))
        assertTrue(behelit.children.isEmpty() && root.find("Presents Anchor").children.isEmpty())
        assertNear(Float3(9f, 20f, 0f), root.at<Transform>("Box").eulerRotation, 0.01f)
    }

    @Test
    fun `the intro room dresses and walks Row, seats him, turns the screen on and frames the cat`() {
        val show = Show(folder)
        show.playIntro()
        val room = show.scene.root
        val rowModel = room.find("Row Model")
        // At the start materials 52 to 56 of Row's model all carry the skin colour of material 49.
        assertEquals(List(5) { skin }, (52..56).map { rowModel.material(it).color })
        show.time.until(getBeat(9f))
        // (10, 0, 0) is the second waypoint of WalkIn Path, reached by beat 9.
        assertNear(Float3(10f, 0f, 0f), room.at<Transform>("Row").position, 0.5f)
        show.time.until(getBeat(57f))
        assertTrue(room.find("Pants").components.none { it is Voxel })
        // After the pants are put on, materials 55 and 56 carry (55, 0, 0), which is material 55's
        // own colour, while 52 keeps the skin colour.
        assertEquals(List(2) { Float3(55f, 0f, 0f) }, (55..56).map { rowModel.material(it).color })
        assertEquals(skin, rowModel.material(52).color)
        assertEquals("sit", rowModel.component<Voxel>().model.get().name)
        // Row ends at the Chair, (10, 0, 10), the last waypoint of JumpInChair Path. The cat ends
        // at (5, 0, 0), the last waypoint of CatWalk Path.
        assertNear(Float3(10f, 0f, 10f), room.at<Transform>("Row").position)
        assertNear(Float3(5f, 0f, 0f), room.at<Transform>("Cat").position)
        assertEquals("rest", room.find("Cat Model").component<Voxel>().model.get().name)
        assertEquals(Float3(2f), room.at<Transform>("Shelf").scale)
        // The first front wall is scaled to zero, which hides it, while the shelf keeps its scale
        // of 2.
        assertEquals(Float3(0f), room.find("FrontWalls").children.first().component<Transform>().scale)
        // The scene removes the Voxel from every waypoint and from the FaceShot anchor, so the
        // markers are not drawn.
        assertTrue(room.find("WalkIn Path").children.none { node -> node.components.any { it is Voxel } })
        assertTrue(room.find("FaceShot Anchor").components.none { it is Voxel })
        // Emissive 1.5 on the first screen pixel matches the level ScreenTest expects once turnOn
        // has settled.
        assertEquals(1.5f, room.find("Computer").material(228).emissive)
        assertEquals(30f, room.at<Camera>("Camera").hFov)
    }

    @Test
    fun `the frames scene swings the box, moves the camera, pulses and cycles the palettes`() {
        val show = Show(folder)
        show.time.play(FramesGoldenBoxScene(show.scene, show.content, show.time).scene())
        val root = show.scene.root
        val box = root.at<Transform>("Box")
        // The box starts at rotation zero in frames(), so any rotation after one bar shows the
        // swing.
        show.time.until(getBar(1f))
        assertNotEquals(Float3(), box.eulerRotation)
        val camera = root.at<Transform>("Camera")
        show.time.until(getBar(3.5f))
        // Midway through the move the camera has left the floor and not yet reached height 10.
        assertTrue(camera.position.y > 0.1f && camera.position.y < 9.9f, "camera at ${camera.position}")
        // advance by the remainder lands exactly on bar 4. until would stop on the first frame
        // past it, because 7.68 s is not a whole number of 1/64 s frames.
        show.time.advance(getBar(4f) - show.time.now)
        // (0, 10, 50) is the Start Anchor's position.
        assertNear(Float3(0f, 10f, 50f), camera.position, 0.1f)
        show.time.until(getBar(12f) - 0.05f)
        // Just before bar 12 the camera sits at (20, 10, 30), the Vox Anchor's position.
        assertNear(Float3(20f, 10f, 30f), root.at<Transform>("Camera").position, 0.1f)
        show.time.until(getBar(18f))
        val offsets = root.find("Frames").children.map { it.component<Voxel>().paletteOffset }
        // At bar 18 the four frames show four different palette offsets, in any order.
        assertEquals(listOf(0, 1, 2, 3), offsets.sorted())
        show.time.until(getBar(20f) + 0.2f)
        // The test palette has roughness 0.5 on every material, so 0.393 is a value the scene
        // wrote.
        assertEquals(0.393f, root.find("Box Model").material(1).roughness)
        assertEquals(Float3(), box.eulerRotation)
        val letter = root.find("Letter")
        assertEquals(List(6) { Float3(0f, 0.5f, 1f) }, (1..6).map { letter.material(it).color })
        // After bar 20 the offsets run 3, 2, 1, 0 in child order.
        assertEquals(listOf(3, 2, 1, 0), root.find("Frames").children.map { it.component<Voxel>().paletteOffset })
        assertEquals(Float3(0f, 5f, -100f), root.at<Transform>("DemoName").position)
        assertEquals(1.1f, root.at<RenderParameters>("Render").antiAliasing)
    }

    @Test
    fun `the cat room moves the roomba and cat, counts down on the console and follows the cat`() {
        val show = Show(folder)
        show.time.play(CatRoomScene(show.scene, show.content, WaypointSystem(), show.time).scene())
        val room = show.scene.root
        val computer = room.find("Computer")
        val speaker = room.at<Transform>("Speaker L")
        var beating = false
        // Checks every frame up to bar 3, so that a swell of the left speaker lasting only a few
        // frames is still seen.
        while (show.time.now < getBar(3f)) {
            show.time.advance(FRAME)
            beating = beating || speaker.scale.x > 1f
        }
        assertTrue(beating)
        // (5, 0, 5) is the last waypoint of RoombaStart Path.
        assertNear(Float3(5f, 0f, 5f), room.at<Transform>("Roomba").position)
        val console = (228..255).map { computer.material(it).color }.toSet()
        // Red and green both appear among the screen pixels, so the console is printing lines of
        // both colours.
        assertTrue(Float3(1f, 0f, 0f) in console && Float3(0f, 1f, 0f) in console)
        show.time.until(getBar(5f))
        // From bar 5 the cat sits exactly on the roomba.
        assertEquals(room.at<Transform>("Roomba").position, room.at<Transform>("Cat").position)
        show.time.until(getBar(8f) - FRAME)
        // Just before bar 8 the camera target is held 10 units above the cat.
        assertNear(room.at<Transform>("Cat").position + Float3(0f, 10f, 0f), room.at<Transform>("Initial Target").position, 1f)
        show.time.until(getBar(9f) + FRAME)
        // After bar 9 no pixel is green any more.
        assertTrue((228..255).map { computer.material(it).color }.none { it == Float3(0f, 1f, 0f) })
        assertEquals(Float3(-180f, 0f, 0f), room.at<Transform>("Cat Model").eulerRotation)
        assertEquals(30f, room.at<Camera>("Camera").hFov)
        assertNear(Float3(0f, 7f, 0f), room.at<Transform>("Initial Target").position, 0.5f)
        show.time.until(getBar(16f) + FRAME)
        assertEquals(500f, room.at<RenderParameters>("Render").antiAliasing)
        // The speaker scale read after bar 16 must not change by bar 17, so the beat has stopped.
        val stopped = speaker.scale
        show.time.until(getBar(17f))
        assertEquals(stopped, speaker.scale)
    }

    @Test
    fun `the cat golden box cycles the cat, pulses the lights, turns the frame and squares the camera`() {
        val show = Show(folder)
        show.time.play(CatGoldenBoxScene(show.scene, show.content, WaypointSystem(), show.time).scene())
        val root = show.scene.root
        val cat = root.at<Transform>("Cat")
        val lights = root.find("FloorLights")
        show.time.until(getBeat(0.1f))
        // The emissive value is placed in the x of a Float3 so that assertNear's tolerance applies
        // to it.
        assertNear(Float3(3f, 0f, 0f), Float3(lights.material(2).emissive, 0f, 0f), 0.1f)
        show.time.until(1f)
        // Records the cat's position at 1 s, to compare it after exactly one lap.
        val first = cat.position
        show.time.until(getBeat(2f))
        assertEquals(0f, lights.material(2).emissive)
        // By beat 2 the Anchor and the camera both reach (30, 20, -30).
        assertNear(Float3(30f, 20f, -30f), root.at<Transform>("Anchor").position, 0.5f)
        assertNear(Float3(30f, 20f, -30f), root.at<Transform>("Camera").position, 0.5f)
        // Cat Path runs 10 + 10 units and closes back along √200 ≈ 14.14, about 34.14 units in
        // all. At 16 units per 8 beats (16 / 3.84 ≈ 4.17 units/s) one lap takes about 8.19 s, so
        // the cat is back where it was at 1 s near 9.19 s.
        show.time.until(1f + (10f + 10f + 200f.let { kotlin.math.sqrt(it) }) / (16f / getBeat(8f)))
        assertNear(first, cat.position, 0.15f)
        // Mid-walk the cat's model is one of the two walk frames.
        assertTrue(root.find("Cat Model").component<Voxel>().model.get().name in setOf("walk1", "walk2"))
        show.time.until(getBeat(32f) + FRAME)
        // RotatingFrame starts at y = 40 and is expected to have turned 730 degrees backwards by
        // beat 32.
        assertNear(Float3(5f, 40f - 730f, 0f), root.at<Transform>("RotatingFrame").eulerRotation)
        assertEquals(1.1f, root.at<RenderParameters>("Render").antiAliasing)
    }

    @Test
    fun `the dance room swaps the floor, lights the disco, dances Row and Cat and flashes the sky`() {
        val show = Show(folder)
        // The dance room starts at beat 57 of a played intro, over the room the intro left behind.
        show.playIntro()
        show.time.until(getBeat(57f))
        val start = show.time.now
        show.time.play(DanceRoom(show.scene, show.content, WaypointSystem(), show.time).scene())
        val room = show.scene.root
        val skybox = room.at<Skybox>("Skybox")
        val rowModel = room.find("Row Model")
        // Materials 52 to 54 are back at their own palette colours (i, 0, 0), so the skin colour
        // set by the intro is gone.
        assertEquals(listOf(52f, 53f, 54f), (52..54).map { rowModel.material(it).color.x })
        show.time.until(start + getBar(2f) + getBeat(5.5f))
        // After 2 bars and 5.5 beats, all of materials 2 to 9 of the first disco tile glow at 1.
        assertEquals(List(8) { 1f }, (2..9).map { room.find("DiscoFloor 0").material(it).emissive })
        show.time.until(start + getBar(4f))
        // By bar 4 the room props are shrunk to zero, the ball is shown at full size, the plain
        // floor is hidden and the disco tiles are enabled. The sky is dark apart from an ambient
        // emission of 0.1.
        assertEquals(listOf(Float3(0f), Float3(0f), Float3(0f)), listOf("Shelf", "Picture", "Roomba").map { room.at<Transform>(it).scale })
        assertEquals(Float3(1f), room.at<Transform>("Ball").scale)
        assertTrue(room.find("Floor").children.all { it.component<Transform>().scale == Float3(0f) })
        assertTrue(room.find("DiscoFloor").children.all { it.component<Voxel>().enabled && it.component<Transform>().scale == Float3(1f) })
        assertNear(Float3(0f, 0f, 0.1f), Float3(skybox.skyEmission, skybox.sunlightEmission, skybox.ambientEmission))
        show.time.until(start + getBar(8f))
        assertNear(Float3(0f), room.at<Transform>("Row").position, 0.5f)
        assertEquals(80f, room.at<Camera>("Camera").hFov)
        val wall = room.find("RightBackWall")
        // Samples material 17 of the wall for 64 frames (one second). Seeing both above 0.4 and
        // below 0.1 shows that it pulses rather than holding steady.
        val glow = (0 until 64).map { show.time.advance(FRAME); wall.material(17).emissive }
        assertTrue(glow.max() > 0.4f && glow.min() < 0.1f)
        show.time.until(start + getBar(12f) + 0.05f)
        // Just after bar 12 the ambient emission flashes to 10000. Within 0.2 s it is back at 0.1.
        assertEquals(10000f, skybox.ambientEmission)
        show.time.until(start + getBar(12f) + 0.2f)
        assertEquals(0.1f, skybox.ambientEmission)
        assertNotEquals(room.at<Transform>("Cat").position, room.at<Transform>("Row").position)
    }

    @Test
    fun `each greeting slides in on its side, pulses, slides out and keeps its place in the palette`() {
        val show = Show(folder)
        show.time.play(GreetingsScene(show.scene, show.content, show.time).scene())
        val root = show.scene.root
        val shown = mutableMapOf<String, Int>()
        // Maps the letter node names that are not the character itself back to text. Other names
        // lose a leading underscore, which digit names carry.
        val names = mapOf("(space)" to " ", "dash" to "_", "dot" to ".")
        // Checks every frame up to bar 12, so every greeting is seen while it is on screen.
        while (show.time.now < getBar(12f)) {
            show.time.advance(FRAME)
            // Left texts keep their first letter at x = 2 and right texts keep their last letter
            // at x = -2 relative to the anchor. The edge letter is chosen by the sign of x.
            for ((side, x) in listOf("LeftAnchors" to 2f, "RightAnchors" to -2f)) {
                root.find(side).children.filter { it.children.isNotEmpty() }.forEach { anchor ->
                    val letters = anchor.children
                    val edge = if (x > 0) letters.first() else letters.last()
                    assertEquals(x, edge.component<Transform>().position.x)
                    val text = letters.joinToString("") { names[it.name] ?: it.name.removePrefix("_") }
                    // single() fails unless every letter of a greeting shares one palette offset.
                    // The map keeps the last offset seen for each text.
                    shown[text] = letters.mapNotNull { it.components.filterIsInstance<Voxel>().firstOrNull() }
                        .map { it.paletteOffset }.distinct().single()
                }
            }
        }
        // 32 greetings use offsets 0 to 31 once each, matching the 32 materials written as
        // greetings.charspalette.
        assertEquals((0 until 32).toList(), shown.values.sorted())
        val inOrder = shown.entries.sortedBy { it.value }.map { it.key }
        assertEquals("future crew", inOrder.last())
        // All texts but the last one appear in alphabetical order of their offsets.
        assertEquals(inOrder.dropLast(1).sorted(), inOrder.dropLast(1))
        assertTrue(listOf("LeftAnchors", "RightAnchors").all { side -> root.find(side).children.all { it.children.isEmpty() } })
        val left = root.find("LeftAnchors").children.first().component<Transform>().position
        // The left anchor started at x = -40 and has slid more than 50 further left.
        assertTrue(left.x < -40f - 50f)
    }

    @Test
    fun `the outro brings the front walls back, lights the sky and widens the view`() {
        val show = Show(folder)
        show.time.play(OutroRoomScene(show.scene, show.content, show.time).scene())
        val room = show.scene.root
        show.time.until(getBar(8f) + FRAME)
        val wall = room.find("FrontWalls").children.first().component<Transform>()
        // The front wall returns at scale (0.25, 4, 4), upright.
        assertEquals(Float3(0.25f, 4f, 4f), wall.scale)
        assertEquals(0f, wall.eulerRotation.x)
        val skybox = room.at<Skybox>("Skybox")
        assertEquals(Float3(0f, 0.49f, 0.59f), skybox.topColor)
        assertEquals(listOf(1f, 2f, 5f), listOf(skybox.skyEmission, skybox.sunlightEmission, skybox.sunlightSharpness))
        assertEquals(100f, room.at<Transform>("Skybox").eulerRotation.z)
        assertEquals(100f, room.at<Camera>("Camera").hFov)
        assertEquals(Float3(-70f, 70f, 70f), room.at<Transform>("Camera").position)
    }

    @Test
    fun `the credits write the five texts, wobble the support and ramp the anti-aliasing`() {
        val show = Show(folder)
        show.time.play(BehelitCredits(show.scene, show.content, show.time).scene())
        val root = show.scene.root
        assertEquals(listOf("n", "o", "v", "a"), root.find("Nova").letters())
        // CodeAndArt has eight children, and the fifth is the space node.
        assertEquals(8, root.find("CodeAndArt").children.size)
        assertEquals("(space)", root.find("CodeAndArt").children[4].name)
        assertEquals(listOf("q", "u", "i", "l", "l"), root.find("Quill").letters())
        assertEquals(5, root.find("Music").children.size)
        assertEquals(21, root.find("www.telmenia.it").children.size)
        show.time.until(getBeat(2f))
        // By beat 2 the anti-aliasing is 1.5.
        assertEquals(1.5f, root.at<RenderParameters>("Render").antiAliasing)
        // getBeat(32) × 0.125 = 15.36 × 0.125 = 1.92 s, one bar into the credits.
        show.time.until(getBeat(32f) * 0.125f)
        assertNear(Float3(5f, 0f, 15f), root.at<Transform>("Support").eulerRotation, 0.3f)
        show.time.until(getBeat(32f) + FRAME)
        assertNear(Float3(0f, 5f, 15f), root.at<Transform>("Support").eulerRotation, 0.01f)
        assertTrue(abs(root.at<Transform>("Support").eulerRotation.x) < 0.01f)
    }
}
