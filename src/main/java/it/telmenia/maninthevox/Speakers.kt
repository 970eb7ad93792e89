package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3

import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform

import kotlin.math.PI
import kotlin.math.cos

/**
 * Pulses both speakers once per beat. The animation spans getBeat(0f) to getBeat(1f) and repeats
 * at that interval. For the first quarter of each pass the scale rises and falls, and for the rest
 * of the pass it is held at 1.
 */
class Speakers(speakerL: Transform, speakerR: Transform) {

    private val speakers = listOf(speakerL, speakerR)

    fun beat(): Timeline {
        return timeline {
            from(getBeat(0f) to getBeat(1f)) {
                for (s in speakers) {
                    if (it < 0.25f) {
                        // One cosine period fits in the quarter. The scale starts at 1.125, peaks
                        // at 1.375 when it is 0.125, returns to 1.125 at 0.25, and then drops to
                        // 1.
                        val bump = -cos(2.0f * PI.toFloat() * it * 4f) * 0.125f + 1.25f

                        s.scale = Float3(1f) * bump
                    } else {
                        s.scale = Float3(1f)
                    }
                }
            }

            repeat(getBeat(1f))
        }
    }
}
