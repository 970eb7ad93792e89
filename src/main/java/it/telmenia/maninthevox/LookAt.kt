/*
 * Drives a looker Transform: it copies an anchor's position and turns toward a target. The anchor
 * method sets both, clear resets them, and process applies them on each call.
 */
package it.telmenia.maninthevox

import dev.romainguy.kotlin.math.Float3
import io.vexel.graphics.components.Transform

class LookAt(private val looker: Transform) {
    private var anchor: Transform? = null
    private var target: Transform? = null
    private var up: Float3 = Float3(0f, 1f, 0f)

    fun anchor(anchor: Transform, target: Transform, up: Float3 = Float3(0f, 1f, 0f)) {
        this.anchor = anchor
        this.target = target
        this.up = up
    }

    fun clear() {
        anchor = null
        target = null
        up = Float3(0f, 1f, 0f)
    }

    fun process() {
        // The position is copied first, so the rotation below uses the anchored position.
        anchor?.run {
            looker.position = this.position
        }

        target?.run {
            looker.rotation = Quaternion.lookAt(-(this.position - looker.position), up)
        }
    }
}
