// Stand-in for the vexel engine (io.vexel): a plug-in lists its component types to the engine
// through this interface (ServiceLoader entries under META-INF/services).
package io.vexel.core.components

import io.vexel.core.contents.scene.Component
import kotlin.reflect.KClass

interface ComponentsIdMapping {
    val id: String
    val componentClasses: List<KClass<out Component>>
}
