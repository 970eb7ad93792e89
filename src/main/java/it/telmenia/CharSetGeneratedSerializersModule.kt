/*
 * Supplies a SerializersModule that registers CharSet as a polymorphic subclass of Content, using
 * CharSet's generated serializer.
 */
package it.telmenia

import io.vexel.core.contents.Content
import io.vexel.core.contents.ContentSerializersModule
import it.telmenia.maninthevox.CharSet
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class CharSetGeneratedSerializersModule: ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(CharSet::class, CharSet.serializer())
            }
        }
}
