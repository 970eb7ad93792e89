/*
 * Supplies a SerializersModule that registers Waypoint as a polymorphic subclass of Content, using
 * Waypoint's generated serializer.
 */
package it.telmenia

import io.vexel.core.contents.Content
import io.vexel.core.contents.ContentSerializersModule
import it.telmenia.maninthevox.Waypoint
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

class WaypointSystemGeneratedSerializersModule: ContentSerializersModule {
    override val module: SerializersModule
        get() = SerializersModule {
            polymorphic(Content::class) {
                subclass(Waypoint::class, Waypoint.serializer())
            }
        }
}
