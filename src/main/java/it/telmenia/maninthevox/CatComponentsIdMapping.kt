/*
 * Pairs a fixed string id with a one-element list holding the Cat class, as a ComponentsIdMapping.
 */
package it.telmenia.maninthevox

import io.vexel.core.components.ComponentsIdMapping
import it.telmenia.maninthevox.characters.Cat
import kotlin.reflect.KClass

class CatComponentsIdMapping : ComponentsIdMapping {
    override val id: String = "60348566-1d83-4317-ab61-391705e56438"
    override val componentClasses: List<KClass<Cat>> = listOf(Cat::class)
}
