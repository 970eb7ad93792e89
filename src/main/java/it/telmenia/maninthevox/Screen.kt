/*
 * Drives a 7x4 block of palette materials as a small display, using the materials from index 228
 * up to, but not including, 256. Each effect works the same way: it writes colours through shade,
 * optionally sets glow through emit, and then calls palette.reload() so the edits take effect.
 * turnOn, turnOff and showConsole hand their timeline to changeState, which stops the previous
 * one. The frame-based showShader returns its timeline without registering it. The time-based
 * showShader paints a single frame immediately.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.dot

import io.vexel.core.math.Int2
import io.vexel.core.math.lerp
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.voxels.contents.VoxelPalette

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class Screen(val palette: VoxelPalette) {

    /**
     * Pixel (x, y) maps to material start + x + width * y, so rows are stored one after another.
     */
    private val start = 228
    private val width = 7
    private val height = 4

    private var currentState: Timeline? = null

    /**
     * This block runs after start, width and height are set, because it comes after them in the
     * class. If it were moved above them, shade and emit would see zero values.
     */
    init {
        emit(0f)
        shade { Float3(0.1f, 0.1f, 0.1f) }
        palette.reload()
    }

    /**
     * Each entry is the number of lit characters on a console line. Every value is below width.
     */
    private val consoleLines = arrayOf(5, 1, 2, 0, 3, 1, 6, 3, 1, 6, 4, 1, 1, 5)

    private val g = Float3(0.78f, 0.44f, 0.20f)
    private val w = Float3(1f, 1f, 1f)
    private val b = Float3(0f, 0.3f, 1f)

    /**
     * Each frame holds 28 colours in the same row-major order as toIndex, read as x + y * width.
     */
    private val frames = arrayOf(
        arrayOf(
            g, g, g, b, g, g, g,
            g, w, b, b, b, w, g,
            g, w, b, b, b, w, g,
            g, g, w, b, w, g, g
        ),
        arrayOf(
            g, g, g, b, g, g, g,
            g, w, w, b, b, w, g,
            g, w, b, b, w, w, g,
            g, g, g, b, g, g, g
        ),
        arrayOf(
            g, g, g, b, g, g, g,
            g, w, b, b, w, w, g,
            g, w, w, b, b, w, g,
            g, g, g, b, g, g, g
        ),
    )

    /**
     * Only the emissive value changes here, so callers still need palette.reload().
     */
    fun emit(value: Float) {
        for (i in start until (start + width * height))
            palette.materials[i].emissive = value
    }

    /**
     * Makes the screen flicker on. For duration 2, it goes bright at 0, nearly dark at 0.5, bright
     * at 1, and settles at glow 1.5 at 1.5.
     */
    fun turnOn(duration: Float): Timeline {
        val l =  timeline {
            at(duration * 0f / 4f) {
                emit(5f)
                shade { Float3(1f) }
                palette.reload()
            }
            at(duration * 1f / 4f) {
                emit(0f)
                shade { Float3(0.025f) }
                palette.reload()
            }
            at(duration * 2f / 4f) {
                emit(5f)
                shade { Float3(1f) }
                palette.reload()
            }
            at(duration * 3f / 4f) {
                emit(1.5f)
                shade { Float3(0.025f) }
                palette.reload()
            }
        }

        changeState(l)
        return l
    }

    fun turnOff(): Timeline {
        val l = timeline {
            at(0f) {
                emit(0f)
                palette.reload()
            }
        }

        changeState(l)
        return l
    }

    fun showConsole(duration: Float, errorMod: Int = 0): Timeline {
        val l = timeline {
            from(0f to duration) {
                val t = it * duration
                // This counts the elapsed intervals of getBeat(1f) / 4, measured from t = it *
                // duration. A count of 0 gives wr = -1, so every row stays dark.
                val max = floor(4 * t / getBeat(1f)).toInt()
                val min = max(0, max - 4)
                val wr = min(3, max - 1)

                shade { p ->
                    val l = (p.y + min) % consoleLines.size
                    val line = p.y <= wr
                    val charc = p.x < consoleLines[l]
                    val disp = line && charc
                    val isErr = errorMod != 0 && l % errorMod == 0

                    when {
                        disp && !isErr -> Float3(0f, 1f, 0f)
                        disp && isErr -> Float3(1f, 0f, 0f)
                        else -> Float3(0f, 0f, 0f)
                    }
                }

                palette.reload()
            }
        }
        changeState(l)
        return l
    }

    fun showShader(time: Float) {
        shade { p ->
            var uv = p.toFloat2()
            // This centres the coordinates. Pixel (0, 0) becomes (-3, -1.5), and pixel (6, 3)
            // becomes (3, 1.5).
            uv += Float2(0.5f, 0.5f)
            uv -= Float2(width.toFloat(), height.toFloat()) * 0.5f

            val dist = sqrt(dot(uv, uv))

            // Dividing by half the width makes the corner distance about 3.35 / 3.5, so loop stays
            // below 1.
            val loop = dist / (width * 0.5f)
            val speed = 500f
            val speedFactor = 100f

            // The fractional part shifts the hue from blue at 0 toward red near 1.
            val fSpeed = time * speedFactor % 1f
            val progress = (1f - loop + time * speed) % 1f
            lerp(
                Float3(0f),
                Float3(
                    fSpeed,
                    0f,
                    1f - fSpeed
                ),
                progress
            )
        }
        palette.reload()
    }

    fun showShader(speed: Float, duration: Float): Timeline {
        return timeline {
            // The frame shown is floor(it * speed) modulo 3.
            from(0f to duration) {
                shade { p ->
                    frames[(it * speed).toInt() % frames.size][p.x + p.y * width]
                }
                palette.reload()
            }
        }
    }

    private fun toIndex(pixel: Int2) = start + pixel.x + width * pixel.y

    /**
     * The shader runs once per pixel. Only colour is written, and nothing is reloaded.
     */
    private fun shade(shader: (Int2) -> Float3) {
        for (x in 0 until width)
            for (y in 0 until height) {
                val pixel = Int2(x, y)
                palette.materials[toIndex(pixel)].color = shader(pixel)
            }
    }

    private fun changeState(state: Timeline) {
        // Stopping the old timeline first keeps two timelines from writing to the palette at the
        // same time.
        currentState?.stop()
        currentState = state
    }
}
