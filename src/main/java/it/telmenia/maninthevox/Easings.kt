/*
 * Easing curves that map a progress value, nominally from 0 to 1, onto an eased output; only some
 * of them clamp out-of-range input.
 */
package it.telmenia.maninthevox

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

fun easeInCubic(x: Float) = x * x * x
fun easeOutCubic(x: Float) = 1f - (1f - x) * (1f - x) * (1f - x)

/**
 * The min caps the output at 1, because the last parabola reaches exactly 1 at x = 1 and rises
 * past it for larger x.
 */
fun easeOutBounce(x: Float) = kotlin.math.min(1f, run {
    val n1 = 7.5625f
    val d1 = 2.75f

    when {
        x < 1 / d1 -> n1 * x * x
        x < 2 / d1 -> {
            val xp = x - 1.5f / d1
            n1 * xp * xp + 0.75f
        }
        x < 2.5f / d1 -> {
            val xp = x - 2.25f / d1
            n1 * xp * xp + 0.9375f
        }
        else -> {
            val xp = x - 2.625f / d1
            n1 * xp * xp + 0.984375f
        }
    }
})

fun easeOutQuint(x: Float) = 1.0f - (1.0f - x).pow(5.0f)

fun easeInOutSine(x: Float) = -(cos(PI.toFloat() * x) - 1) / 2

fun easeInOutExpo(x: Float) = when {
    x <= 0.0f -> 0.0f
    x >= 1.0f -> 1.0f
    // For example, x = 0.25 gives 2^-5 / 2 = 0.015625.
    x < 0.5f -> 2.0f.pow(20.0f * x - 10.0f) / 2.0f
    else -> (2.0f - 2.0f.pow(-20.0f * x + 10.0f)) / 2.0f
}

fun easeOutBack(x: Float) = run {
    val c1 = 1.70158f
    val c3 = c1 + 1

    // Overshoots past 1 before settling; at x = 1 both power terms vanish, giving exactly 1.
    1.0f + c3 * (x - 1.0f).pow(3.0f) + c1 * (x - 1f).pow(2.0f)
}

/**
 * Rises through easeOutExpo until peak, then falls through easeInOutCubic of the remaining
 * fraction. With peak 0.5 and x 0.75, this gives easeInOutCubic(0.5) = 0.5. A peak of 0 or 1
 * divides by zero.
 */
fun pulse(x: Float, peak: Float) =
    if (x < peak) easeOutExpo(x / peak) else easeInOutCubic(1.0f - (x - peak) / (1.0f - peak))

/**
 * Without this branch, x = 1 would give 1 - 2^-10 rather than 1.
 */
fun easeOutExpo(x: Float) = if (x >= 1.0f) 1.0f else 1.0f - 2.0f.pow(-10.0f * x)

fun easeInOutCubic(x: Float): Float = if (x < 0.5f) 4.0f * x * x * x else 1.0f - (-2.0f * x + 2.0f).pow(3.0f) / 2.0f

fun easeOutElastic(x: Float): Float {
    val c4 = (2.0f * PI.toFloat()) / 3.0f
    return when {
        x <= 0.0f -> 0.0f
        x >= 1.0f -> 1.0f
        else -> 2.0f.pow(-10.0f * x) * sin((x * 10.0f - 0.75f) * c4) + 1.0f
    }
}
