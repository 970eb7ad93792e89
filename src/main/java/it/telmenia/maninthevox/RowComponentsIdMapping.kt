/*
 * Registers the Row component class with the engine's component mapping under a fixed identifier
 * string.
 */
package it.telmenia.maninthevox

import io.vexel.core.components.ComponentsIdMapping

import it.telmenia.maninthevox.characters.Row

import kotlin.reflect.KClass

class RowComponentsIdMapping : ComponentsIdMapping {
    override val id: String = "afb54422-ebe0-4d69-b9ed-9c61e423bb53"
    override val componentClasses: List<KClass<Row>> = listOf(
        Row::class,
    )
}
