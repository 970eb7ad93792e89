/*
 * Pairs a fixed string id with a one-element list holding the Waypoint class, as a
 * ComponentsIdMapping.
 */
package it.telmenia

import io.vexel.core.components.ComponentsIdMapping
import it.telmenia.maninthevox.Waypoint
import kotlin.reflect.KClass

class WaypointSystemComponentsIdMapping : ComponentsIdMapping {
    override val id: String = "d2fb6f90-7fa7-4027-b903-267149734ccb"
    override val componentClasses: List<KClass<Waypoint>> = listOf(Waypoint::class)
}
