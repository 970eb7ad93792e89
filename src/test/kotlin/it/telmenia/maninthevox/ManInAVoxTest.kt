/*
 * Runs ManInAVox end to end through the engine that Show hosts, over content written fresh into a
 * temporary folder. The block passed to engine.run returns FRAME, and the tests observe the run
 * from inside that block. From there they record scene changes, the first sound played and key
 * presses, and they stop the engine. ManInAVox.EDIT is a shared static flag, so it is reset after
 * every test. The last test encodes a node tree to JSON and loads it back to check that the custom
 * components survive the round trip.
 */
package it.telmenia.maninthevox

import io.vexel.core.contents.ContentFolder
import io.vexel.core.contents.Contents
import io.vexel.core.services.GlobalServices
import io.vexel.graphics.voxels.contents.VoxelModel
import io.vexel.sound.Audio
import io.vexel.sound.SoundId
import io.vexel.ui.Keyboard
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.characters.Row
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ManInAVoxTest {
    @TempDir
    lateinit var folder: Path

    @AfterEach
    fun showMode() {
        // EDIT outlives a single test, so leaving it true would put every later test into edit
        // mode.
        ManInAVox.EDIT = false
    }

    /**
     * Reading the root name is wrapped in runCatching, so a read that throws (no scene open yet)
     * gives null instead of failing the run.
     */
    private fun rootName(show: Show) = runCatching { show.scene.root.name }.getOrNull()

    @Test
    fun `the show plays every scene on the bar clock and stops at 194,5 s`() {
        val show = Show(folder)
        val audio = GlobalServices.get(Audio::class)
        val opened = mutableListOf<Pair<String, Float>>()
        var musicAt = -1f
        show.engine.run(ManInAVox()) {
            // A scene is recorded only when the root name differs from the last one recorded,
            // together with the clock time of the frame it first appeared.
            rootName(show)?.let { if (opened.lastOrNull()?.first != it) opened += it to show.time.now }
            if (musicAt < 0f && audio.played.isNotEmpty()) musicAt = show.time.now
            FRAME
        }
        assertEquals(10, audio.sources)
        assertEquals(listOf(SoundId(2) to 0), audio.played)
        assertEquals(2.5f, musicAt, FRAME)
        // Gaps in bars between scene openings. runningReduce turns them into start bars 0, 2, 16,
        // 36, 52, 56, 72, 84 and 92, one for each of the nine scenes.
        val bars = listOf(0, 2, 14, 20, 16, 4, 16, 12, 8).runningReduce(Int::plus)
        val scenes = listOf("intro", "room", "frames", "room", "catintruder", "room", "greetings", "room", "credits")
        assertEquals(scenes, opened.map { it.first })
        // Each scene must open at 2.5 s plus its start bar times 1.92 s. For example, credits
        // opens at 2.5 + 92 × 1.92 = 179.14 s, within one and a half frames.
        opened.zip(bars).forEach { (scene, bar) -> assertEquals(2.5f + bar * 1.92f, scene.second, FRAME * 1.5f, scene.first) }
        assertEquals(194.5f, show.time.now, FRAME)
        // The run ends on the first frame at or past 194.5 s, never before it.
        assertTrue(show.time.now >= 194.5f)
    }

    @Test
    fun `Escape ends the run at once in either mode`() {
        for (edit in listOf(false, true)) {
            ManInAVox.EDIT = edit
            val show = Show(Files.createTempDirectory(folder, "show"))
            val keyboard = GlobalServices.get(Keyboard::class)
            show.engine.run(ManInAVox()) {
                // FRAME is 1/64 s, so the clock lands exactly on 10 s after 640 frames. Escape is
                // typed on that frame, and the run is expected to stop after exactly one more
                // step, at 10 + FRAME.
                if (show.time.now >= 10f) keyboard.type("Escape")
                FRAME
            }
            assertEquals(10f + FRAME, show.time.now, "edit $edit")
        }
    }

    @Test
    fun `edit mode loads the six contents at 2,5 s and opens the room, with no music or scene`() {
        ManInAVox.EDIT = true
        val show = Show(folder)
        val loader = show.content as ContentFolder
        val loadedBefore = mutableSetOf<String>()
        show.engine.run(ManInAVox()) {
            // Collects every key loaded on the frames before 2.5 s. The later check that this set
            // is empty shows that nothing loads early.
            if (show.time.now < 2.5f - FRAME) loadedBefore += loader.keys
            // The test stops the engine itself at 20 s.
            if (show.time.now >= 20f) show.engine.stop()
            FRAME
        }
        assertEquals(emptySet(), loadedBefore)
        val keys = listOf("room", "frames", "credits", "greetings", "catintruder", "intro")
        assertEquals(keys.map { "telmenia.it.maninavox.$it" }.toSet(), loader.keys)
        assertEquals("room", show.scene.root.name)
        assertTrue(GlobalServices.get(Audio::class).played.isEmpty())
    }

    @Test
    fun `content holding CharSet, Waypoint, Cat and Row loads through the registrations`() {
        // One tree holds a CharSet, a Cat, a Row and a jump path. It is encoded to parts.json and
        // read back through ContentFolder, so every custom field has to survive encoding and
        // loading.
        val written = node("Parts", charSetNode(), catNode(), rowNode(), path("Path", 0f, 0f, 1f, 1f, jump = true))
        Files.writeString(folder.resolve("parts.json"), Contents.encode(written))
        val loaded = ContentFolder(folder).loadByKey<io.vexel.core.contents.scene.Node>("parts")
        val charSet = loaded.at<CharSet>("Chars")
        // charSetNode names each model after its CharSet field. "A9 ._" therefore maps to a, _9,
        // null for the space, dot and dash: upper case is folded and the space has no model.
        assertEquals(listOf("a", "_9", null, "dot", "dash"), charSet.modelsFromString("A9 ._").map { it?.name })
        val waypoint = loaded.find("Path").children.first().component<Waypoint>()
        // path(..., jump = true) wrote jump = true and g = 50 on each waypoint, and both must come
        // back unchanged.
        assertEquals(true to 50f, waypoint.jump to waypoint.g)
        assertEquals("walk2", loaded.at<Cat>("Cat Model").walkModel2.get().name)
        assertEquals("crouch", loaded.at<Row>("Row Model").crouchModel.get().name)
        assertTrue(loaded.find("Row Model").component<io.vexel.graphics.voxels.components.Voxel>().model.get() is VoxelModel)
    }
}
