/*
 * Pairs a fixed string id with a one-element list holding the CharSet class, as a
 * ComponentsIdMapping.
 */
package it.telmenia

import io.vexel.core.components.ComponentsIdMapping
import it.telmenia.maninthevox.CharSet
import kotlin.reflect.KClass

class CharSetComponentsIdMapping : ComponentsIdMapping {
    override val id: String = "356a7dda-f59f-4be6-a640-7c129c877d14"
    override val componentClasses: List<KClass<CharSet>> = listOf(CharSet::class)
}
