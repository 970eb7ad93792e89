/*
 * Drives the emissive value of four pairs of palette materials (indices 2 to 9) from a table of
 * on/off patterns. One pattern row is selected per beat, wrapping around the 15-row table, and
 * each of its four values is written to both materials of the matching pair. The palette is
 * reloaded after every update.
 */
package it.telmenia.maninthevox.scenes

import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.voxels.contents.VoxelMaterial
import io.vexel.graphics.voxels.contents.VoxelPalette
import it.telmenia.maninthevox.getBeat
import kotlin.math.floor

class DiscoLights(private val palette: VoxelPalette) {

    private val on = 1.0F
    private var off = 0.0F
    /**
     * Each row is one light made of two materials; the four rows line up with the four columns of
     * every pattern.
     */
    val lights = arrayOf(
        arrayOf(palette.materials[2], palette.materials[3]),
        arrayOf(palette.materials[4], palette.materials[5]),
        arrayOf(palette.materials[6], palette.materials[7]),
        arrayOf(palette.materials[8], palette.materials[9]),
    )

    private val patterns = arrayOf(
        arrayOf(off, off, off, off),
        arrayOf(on, off, off, off),
        arrayOf(off, on, off, off),
        arrayOf(off, off, on, off),
        arrayOf(off, off, off, on),
        arrayOf(on, on, on, on),
        arrayOf(off, off, off, off),

        arrayOf(on, on, off, off),
        arrayOf(off, on, on, off),
        arrayOf(off, off, on, on),
        arrayOf(off, off, off, on),
        arrayOf(off, off, on, on),
        arrayOf(off, on, on, off),
        arrayOf(on, on, off, off),
        arrayOf(on, off, off, off),
    )

    fun play(duration: Float): Timeline = timeline {
        from(0.0F to duration) {
            val time = it * duration
            // Worked example: when the elapsed time is 16.5 beats, floor gives 16 and 16 % 15 = 1,
            // so the row (on, off, off, off) lights only the first pair.
            patterns[floor(time / getBeat(1.0F)).toInt() % patterns.size]
                .zip(lights).forEach { (activation, light) ->
                    light.forEach {
                        it.emissive = activation
                    }
                }
            // Reloaded once per update, after all eight materials have been written.
            palette.reload()
        }
    }
}
