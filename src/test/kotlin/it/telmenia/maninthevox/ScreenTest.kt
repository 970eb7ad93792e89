/*
 * Tests Screen, which treats materials 228 to 255 of a palette as a 7 × 4 grid of pixels. Each
 * test plays Screen's timelines on a registered clock, then reads colour and emissive back from
 * the palette. rows() turns the grid into text, so a whole console frame can be compared as four
 * strings.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import org.junit.jupiter.api.Test
import kotlin.math.sqrt
import kotlin.test.assertEquals

class ScreenTest {
    private val time = clock()
    private val palette = palette()
    private val screen = Screen(palette)

    /**
     * Pixel (x, y) is material 228 + x + 7y, so (6, 3) is 228 + 6 + 21 = 255, the last one.
     */
    private fun pixel(x: Int, y: Int) = palette.materials[228 + x + 7 * y]

    /**
     * The set of distinct (emissive, colour) pairs over all 28 pixels. A one-element set means
     * every pixel looks the same.
     */
    private fun all() = (228..255).map { palette.materials[it] }.map { it.emissive to it.color }.toSet()

    /** The screen as text: g for a green pixel, r for red, . for black. */
    private fun rows() = (0 until 4).map { y ->
        (0 until 7).joinToString("") { x ->
            when (pixel(x, y).color) {
                Float3(0f, 1f, 0f) -> "g"
                Float3(1f, 0f, 0f) -> "r"
                else -> "."
            }
        }
    }

    @Test
    fun `turnOn flickers at each quarter and settles dim, and turnOff stops the glow`() {
        // Creating the Screen has already set every pixel to emissive 0 and colour 0.1.
        assertEquals(setOf(0f to Float3(0.1f)), all())
        time.play(screen.turnOn(1f))
        val flicker = listOf(0.1f, 0.3f, 0.55f, 0.8f).map { time.until(it); all() }
        val bright = setOf(5f to Float3(1f))
        // Over one second the screen is bright white, then dim and dark, then bright again, and
        // settles at emissive 1.5 and colour 0.025.
        assertEquals(listOf(bright, setOf(0f to Float3(0.025f)), bright, setOf(1.5f to Float3(0.025f))), flicker)
        time.play(screen.turnOff())
        assertEquals(setOf(0f), all().map { it.first }.toSet())
    }

    @Test
    fun `the console types four lines a beat and scrolls, with every errorMod-th line red`() {
        // 49 frames of 1/64 s, 0.765625 s.
        val at = 49 * FRAME
        time.play(screen.showConsole(10f))
        time.until(at)
        assertEquals(listOf("gg.....", ".......", "ggg....", "g......"), rows())
        time.play(screen.showConsole(10f, 2))
        time.until(2 * at)
        // With errorMod 2 the lines that were green in the first console are drawn red.
        assertEquals(listOf("rr.....", ".......", "rrr....", "g......"), rows())
    }

    @Test
    fun `the ring shader grows blue from the centre and the frame shader cycles three frames`() {
        screen.showShader(0f)
        // The ring is centred at (3, 1.5), so pixel (3, 1) is 0.5 away and gets blue 1 − 0.5/3.5.
        // Pixel (0, 0) is √(9 + 2.25) = √11.25 away.
        assertEquals(Float3(0f, 0f, 1f - 0.5f / 3.5f), pixel(3, 1).color)
        assertEquals(1f - sqrt(11.25f) / 3.5f, pixel(0, 0).color.z, 1e-5f)
        val frames = screen.showShader(2f, 1f)
        time.play(frames)
        val blue = Float3(0f, 0.3f, 1f)
        assertEquals(blue, pixel(2, 1).color)
        // Pixel (2, 1) is white after 0.5 s and blue again 0.6 s later, so the frames cycle back.
        time.until(time.now + 0.5f)
        assertEquals(Float3(1f), pixel(2, 1).color)
        time.until(time.now + 0.6f)
        assertEquals(blue, pixel(2, 1).color)
    }
}
