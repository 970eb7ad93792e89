/*
 * Builds a rotation quaternion whose z axis points along forward, with the y axis kept as close to
 * up as possible.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.normalize

class Quaternion {
    companion object {
        fun lookAt(forward: Float3, up: Float3): dev.romainguy.kotlin.math.Quaternion {
            val forwardNorm = normalize(forward)
            // right = up × forward, normalized; forward must not be parallel to up, or this cross
            // product has zero length.
            val right = normalize(
                Float3(
                    up.y * forwardNorm.z - up.z * forwardNorm.y,
                    up.z * forwardNorm.x - up.x * forwardNorm.z,
                    up.x * forwardNorm.y - up.y * forwardNorm.x
                )
            )
            // forward × right of two perpendicular unit vectors is already unit length, so it
            // needs no normalize.
            val upVector = Float3(
                forwardNorm.y * right.z - forwardNorm.z * right.y,
                forwardNorm.z * right.x - forwardNorm.x * right.z,
                forwardNorm.x * right.y - forwardNorm.y * right.x
            )

            val matrix = Mat4(right, upVector, forwardNorm)
            return matrix.toQuaternion()
        }
    }
}
