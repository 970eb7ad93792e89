// Stand-in for the vexel engine (io.vexel), which is not served here: a whole engine and renderer
// that is not rebuilt. This file is its main loop; nothing is drawn.
package io.vexel.core

import io.vexel.core.services.Time
import io.vexel.core.services.globalService
import io.vexel.core.systems.VexelSystem

class Engine {
    @Volatile
    private var running = false

    fun stop() {
        running = false
    }

    /**
     * Starts [system], then each frame advances the Time service by [nextDelta] seconds and calls
     * process(), until stop(); then the system's stop(). By default a frame lasts the real time
     * passed since the previous one.
     */
    fun run(system: VexelSystem, nextDelta: () -> Float = realTimePassed()) {
        val time = globalService<Time>()
        running = true
        system.start()
        while (running) {
            time.advance(nextDelta())
            system.process()
        }
        system.stop()
    }

    private fun realTimePassed(): () -> Float {
        var last = System.nanoTime()
        return {
            Thread.sleep(10)
            val now = System.nanoTime()
            ((now - last) / 1e9).toFloat().also { last = now }
        }
    }
}
