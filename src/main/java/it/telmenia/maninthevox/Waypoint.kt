/*
 * Serializable scene component that forwards all Content members to the wrapped content and adds
 * mutable jump (default false) and g (default 98) values.
 */
package it.telmenia.maninthevox

import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Component
import kotlinx.serialization.Serializable

@Serializable
class Waypoint(
    private val content: Content
): Content by content, Component {
    var jump: Boolean = false
    var g: Float = 98f
}
