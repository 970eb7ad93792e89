package it.telmenia.maninthevox

import io.vexel.core.Engine
import io.vexel.core.contents.Content
import io.vexel.core.contents.ContentFolder
import io.vexel.core.contents.scene.Scene
import io.vexel.core.services.GlobalServices
import io.vexel.core.services.Time
import io.vexel.sound.Audio
import io.vexel.ui.Keyboard
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * The host's part: registers the engine services, with contents read from [contentFolder].
 */
fun host(contentFolder: Path): Engine {
    val engine = Engine()
    GlobalServices.register(Time::class, Time())
    GlobalServices.register(Scene::class, Scene())
    GlobalServices.register(Audio::class, Audio())
    GlobalServices.register(Content::class, ContentFolder(contentFolder))
    GlobalServices.register(Keyboard::class, Keyboard())
    GlobalServices.register(Engine::class, engine)
    return engine
}

/**
 * Runs the demo on the content folder named by the first argument. Typing `Escape` ends it.
 */
fun main(args: Array<String>) {
    val engine = host(Path.of(args.firstOrNull() ?: error("Usage: <content folder>")))
    val keyboard = GlobalServices.get(Keyboard::class)
    thread(isDaemon = true) { generateSequence(::readlnOrNull).forEach(keyboard::type) }
    engine.run(ManInAVox())
}
