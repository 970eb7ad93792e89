// Stand-in for the vexel engine (io.vexel): placement and camera components, kept as plain state.
package io.vexel.graphics.components

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Quaternion
import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Component
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2

@Serializable
class Transform(private val content: Content) : Content by content, Component {
    var position = Float3()
    var scale = Float3(1f)
    private var euler = Float3()
    private var quaternion = Quaternion()

    var rotation: Quaternion
        get() = quaternion
        set(value) {
            quaternion = value
            euler = toEuler(value)
        }

    /**
     * Degrees, in the order of Quaternion.fromEuler. The angles set are kept as given.
     */
    var eulerRotation: Float3
        get() = euler
        set(value) {
            euler = value
            quaternion = Quaternion.fromEuler(value)
        }

    private fun toEuler(q: Quaternion): Float3 {
        val m02 = 2f * (q.x * q.z + q.y * q.w)
        val m22 = 1f - 2f * (q.x * q.x + q.y * q.y)
        val m10 = 2f * (q.x * q.y + q.z * q.w)
        val m11 = 1f - 2f * (q.x * q.x + q.z * q.z)
        val m12 = 2f * (q.y * q.z - q.x * q.w)
        val m20 = 2f * (q.x * q.z - q.y * q.w)
        val m00 = 1f - 2f * (q.y * q.y + q.z * q.z)
        val degrees = 180f / PI.toFloat()
        val x = asin(-m12.coerceIn(-1f, 1f))
        return if (kotlin.math.abs(m12) < 0.9999999f)
            Float3(x, atan2(m02, m22), atan2(m10, m11)) * degrees
        else
            Float3(x, atan2(-m20, m00), 0f) * degrees
    }
}

@Serializable
class Camera(private val content: Content) : Content by content, Component {
    var hFov = 60f
}
