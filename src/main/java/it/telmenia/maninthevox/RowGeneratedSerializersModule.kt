/*
 * Lets kotlinx.serialization encode and decode Row wherever Content is serialized polymorphically;
 * the getter builds a new SerializersModule on each access.
 */
package it.telmenia.maninthevox

import io.vexel.core.contents.Content
import io.vexel.core.contents.ContentSerializersModule

import it.telmenia.maninthevox.characters.Row

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class RowGeneratedSerializersModule : ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Row::class, Row.serializer())
            }
        }
}
