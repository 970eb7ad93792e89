/*
 * Runs the production as an engine system. On start it prepares ten audio sources and schedules
 * timelines on the Time service. With EDIT set it only opens a content node; otherwise it plays
 * the music and a fixed chain of scene timelines, each starting a set number of bars after the
 * previous one, and finally stops the engine. The scenes share the scene, content and time
 * services, and four of them also share one WaypointSystem. Pressing Escape in process stops the
 * engine at any point.
 */
package it.telmenia.maninthevox

import io.vexel.core.Engine
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.services.Time
import io.vexel.core.services.globalService
import io.vexel.core.services.timeline
import io.vexel.core.systems.VexelSystem
import io.vexel.sound.Audio
import io.vexel.sound.SoundId
import io.vexel.ui.Key
import io.vexel.ui.isKeyDown

import it.telmenia.maninthevox.scenes.BehelitCredits
import it.telmenia.maninthevox.scenes.CatGoldenBoxScene
import it.telmenia.maninthevox.scenes.CatRoomScene
import it.telmenia.maninthevox.scenes.DanceRoom
import it.telmenia.maninthevox.scenes.FramesGoldenBoxScene
import it.telmenia.maninthevox.scenes.GreetingsScene
import it.telmenia.maninthevox.scenes.IntroRoomScene
import it.telmenia.maninthevox.scenes.OutroRoomScene
import it.telmenia.maninthevox.scenes.PresentationGoldenBoxScene

class ManInAVox : VexelSystem {
    companion object {
        /**
         * Read when start runs, so it must be set before the system starts; when true, only the
         * editing timeline is scheduled.
         */
        var EDIT = false
    }

    private val time = globalService<Time>()
    private val scene = globalService<Scene>()
    private val audio = globalService<Audio>()
    private val content = globalService<Content>()
    private val engine = globalService<Engine>()

    private val bgm = SoundId(2)

    /**
     * Offset in seconds before the first cue; every later cue is this offset plus a bar count
     * converted by getBar.
     */
    private val startTime = 2.5f

    /**
     * Loads six nodes by content key but opens only the first in the scene; does nothing unless
     * EDIT is set.
     */
    private fun editScene() {
        if (!EDIT)
            return
        val nodes = arrayOf<Node>(
            content.loadByKey("telmenia.it.maninavox.room"),
            content.loadByKey("telmenia.it.maninavox.frames"),
            content.loadByKey("telmenia.it.maninavox.credits"),
            content.loadByKey("telmenia.it.maninavox.greetings"),
            content.loadByKey("telmenia.it.maninavox.catintruder"),
            content.loadByKey("telmenia.it.maninavox.intro"),
        )
        scene.open(
            nodes.first()
        )
    }

    override fun start() {
        // One instance is shared by the intro, cat room, cat box and dance scenes.
        val waypoints = WaypointSystem()
        audio.setupSources(10)
        // Scheduled in both modes; editScene itself returns early when EDIT is false.
        time.play(timeline {
            at(startTime) {
                editScene()
            }
        })

        if (EDIT)
            return

        time.play(timeline {
            // Each at call reads atTime while the timeline is built, so each cue gets the running
            // total at that point; for example, the intro cue is at 2.5 + 2 bars (3.84 s) = 6.34
            // s.
            var atTime = startTime
            at(atTime) {
                audio.play(bgm, 0)
                time.play(PresentationGoldenBoxScene(scene, content, time).scene())
            }

            // Intro
            atTime += 2.0f.getBar()
            at(atTime) {
                time.play(IntroRoomScene(scene, content, waypoints, time).scene())
            }

            // First Frames
            atTime += 14.0f.getBar()
            at(atTime) {
                time.play(FramesGoldenBoxScene(scene, content, time).scene())
            }

            // Cat Intruder
            atTime += 20.0f.getBar()
            at(atTime) {
                time.play(CatRoomScene(scene, content, waypoints, time).scene())
            }

            atTime += 16.0f.getBar()
            at(atTime) {
                time.play(CatGoldenBoxScene(scene, content, waypoints, time).scene())
            }

            atTime += 4.0f.getBar()
            at(atTime) {
                time.play(DanceRoom(scene, content, waypoints, time).scene())
            }

            atTime += 16.0f.getBar()
            at(atTime) {
                time.play(GreetingsScene(scene, content, time).scene())
            }

            atTime += 12.0f.getBar()
            at(atTime) {
                time.play(OutroRoomScene(scene, content, time).scene())
            }

            atTime += 8.0f.getBar()
            at(atTime) {
                time.play(BehelitCredits(scene, content, time).scene())
            }

            atTime += 8.0f.getBar()
            // The total is 100 bars, so the engine stops at 2.5 + 192 = 194.5 seconds.
            at(atTime) {
                engine.stop()
            }
        })
    }

    override fun process() {
        // Checked on every process call, so Escape ends the run at any time, edit mode included.
        if (isKeyDown(Key.Escape)) {
            engine.stop()
        }
    }

    override fun stop() {
    }
}
