/*
 * Supplies a SerializersModule that registers Cat as a polymorphic subclass of Content, using
 * Cat's generated serializer.
 */
package it.telmenia.maninthevox

import io.vexel.core.contents.Content
import io.vexel.core.contents.ContentSerializersModule
import it.telmenia.maninthevox.characters.Cat
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class CatGeneratedSerializersModule: ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Cat::class, Cat.serializer())
            }
        }
}
