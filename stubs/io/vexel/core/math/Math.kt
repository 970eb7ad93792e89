// Stand-in for the vexel engine (io.vexel): its integer vector and interpolation helpers.
package io.vexel.core.math

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3

data class Int2(val x: Int, val y: Int) {
    fun toFloat2() = Float2(x.toFloat(), y.toFloat())
}

fun lerp(a: Float, b: Float, t: Float) = a * (1f - t) + b * t

fun lerp(a: Float3, b: Float3, t: Float) = a * (1f - t) + b * t

@JvmName("lerpTo")
fun Float.lerp(b: Float, t: Float) = lerp(this, b, t)

@JvmName("lerpTo")
fun Float3.lerp(b: Float3, t: Float) = lerp(this, b, t)
