// Stand-in for the kotlin-math library (dev.romainguy.kotlin.math), which the registry does not
// serve. It holds only the vectors, quaternions and functions this project calls, with real maths.
package dev.romainguy.kotlin.math

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Serializable
data class Float2(val x: Float = 0f, val y: Float = 0f) {
    operator fun plus(v: Float2) = Float2(x + v.x, y + v.y)
    operator fun minus(v: Float2) = Float2(x - v.x, y - v.y)
    operator fun times(v: Float) = Float2(x * v, y * v)
}

/**
 * x, y and z are val here, so a Float3 cannot be changed in place, while kotlin-math declares them
 * as var.
 */
@Serializable
data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f) {
    constructor(v: Float) : this(v, v, v)

    operator fun plus(v: Float3) = Float3(x + v.x, y + v.y, z + v.z)
    operator fun minus(v: Float3) = Float3(x - v.x, y - v.y, z - v.z)
    operator fun times(v: Float) = Float3(x * v, y * v, z * v)
    operator fun unaryMinus() = Float3(-x, -y, -z)
}

fun dot(a: Float2, b: Float2) = a.x * b.x + a.y * b.y
fun dot(a: Float3, b: Float3) = a.x * b.x + a.y * b.y + a.z * b.z
fun length(v: Float3) = sqrt(dot(v, v))
fun normalize(v: Float3) = v * (1f / length(v))

@Serializable
data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f) {
    operator fun times(q: Quaternion) = Quaternion(
        w * q.x + x * q.w + y * q.z - z * q.y,
        w * q.y - x * q.z + y * q.w + z * q.x,
        w * q.z + x * q.y - y * q.x + z * q.w,
        w * q.w - x * q.x - y * q.y - z * q.z,
    )

    companion object {
        /**
         * Angles in degrees, applied as yaw (y), then pitch (x), then roll (z): q = qy * qx * qz.
         */
        fun fromEuler(d: Float3): Quaternion {
            fun axis(deg: Float, ax: Float, ay: Float, az: Float): Quaternion {
                val half = deg * PI.toFloat() / 360f
                val s = sin(half)
                return Quaternion(ax * s, ay * s, az * s, cos(half))
            }
            return axis(d.y, 0f, 1f, 0f) * axis(d.x, 1f, 0f, 0f) * axis(d.z, 0f, 0f, 1f)
        }
    }
}

fun dot(a: Quaternion, b: Quaternion) = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w

fun normalize(q: Quaternion): Quaternion {
    val l = sqrt(dot(q, q))
    return Quaternion(q.x / l, q.y / l, q.z / l, q.w / l)
}

/**
 * Normalized linear blend, along the shorter arc.
 */
fun lerp(a: Quaternion, b: Quaternion, t: Float): Quaternion {
    val s = if (dot(a, b) < 0f) -1f else 1f
    return normalize(
        Quaternion(
            a.x + (s * b.x - a.x) * t,
            a.y + (s * b.y - a.y) * t,
            a.z + (s * b.z - a.z) * t,
            a.w + (s * b.w - a.w) * t,
        )
    )
}

/**
 * Constant-speed blend along the shorter arc.
 */
fun slerp(a: Quaternion, b: Quaternion, t: Float): Quaternion {
    var cosTheta = dot(a, b)
    val s = if (cosTheta < 0f) -1f else 1f
    cosTheta *= s
    if (cosTheta > 0.9995f) return lerp(a, b, t)
    val theta = acos(cosTheta)
    val wa = sin((1f - t) * theta) / sin(theta)
    val wb = s * sin(t * theta) / sin(theta)
    return Quaternion(
        wa * a.x + wb * b.x,
        wa * a.y + wb * b.y,
        wa * a.z + wb * b.z,
        wa * a.w + wb * b.w,
    )
}

/**
 * A rotation matrix given by its three axis columns.
 */
data class Mat4(val x: Float3, val y: Float3, val z: Float3) {
    /**
     * This Mat4 holds only three Float3 axis columns, while kotlin-math's Mat4 has four Float4
     * columns x, y, z and w.
     */
    fun toQuaternion(): Quaternion {
        val trace = x.x + y.y + z.z
        return when {
            trace > 0f -> {
                val s = sqrt(trace + 1f) * 2f
                Quaternion((y.z - z.y) / s, (z.x - x.z) / s, (x.y - y.x) / s, 0.25f * s)
            }
            x.x > y.y && x.x > z.z -> {
                val s = sqrt(1f + x.x - y.y - z.z) * 2f
                Quaternion(0.25f * s, (y.x + x.y) / s, (z.x + x.z) / s, (y.z - z.y) / s)
            }
            y.y > z.z -> {
                val s = sqrt(1f + y.y - x.x - z.z) * 2f
                Quaternion((y.x + x.y) / s, 0.25f * s, (z.y + y.z) / s, (z.x - x.z) / s)
            }
            else -> {
                val s = sqrt(1f + z.z - x.x - y.y) * 2f
                Quaternion((z.x + x.z) / s, (z.y + y.z) / s, 0.25f * s, (x.y - y.x) / s)
            }
        }
    }
}
