// Stand-in for the vexel engine (io.vexel): links from one content to others.
package io.vexel.core.contents.attachments

import io.vexel.core.contents.Content
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Holds one content, or none until it is set.
 */
@Serializable
class MutableContentAttachment<T : Content>(private var value: T? = null) {
    fun get(): T = value ?: error("The attachment holds no content")

    fun set(value: T) {
        this.value = value
    }
}

/**
 * An ordered list of contents, changed by its owner.
 */
@Serializable(with = ContentAttachmentListSerializer::class)
class ContentAttachmentList<T : Content>(internal val items: MutableList<T> = mutableListOf()) : List<T> by items

class ContentAttachmentListSerializer<T : Content>(element: KSerializer<T>) : KSerializer<ContentAttachmentList<T>> {
    private val list = ListSerializer(element)
    override val descriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: ContentAttachmentList<T>) = list.serialize(encoder, value.items)

    override fun deserialize(decoder: Decoder) = ContentAttachmentList(list.deserialize(decoder).toMutableList())
}
