// Stand-in for the vexel engine (io.vexel): the node tree, its components and the open scene.
package io.vexel.core.contents.scene

import io.vexel.core.contents.BasicContent
import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.ContentAttachmentList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A content a node holds. It is written in JSON like any other content.
 */
@Serializable(with = ComponentSerializer::class)
interface Component : Content

object ComponentSerializer : KSerializer<Component> {
    private val content = PolymorphicSerializer(Content::class)
    override val descriptor = content.descriptor

    override fun serialize(encoder: Encoder, value: Component) = encoder.encodeSerializableValue(content, value)

    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(content) as Component
}

@Serializable
class Node(private val content: Content) : Content by content {
    val children = ContentAttachmentList<Node>()
    @SerialName("components")
    private val componentList = mutableListOf<Component>()

    val components: List<Component>
        get() = componentList

    fun attach(node: Node) {
        children.items += node
    }

    fun detach(node: Node) {
        children.items -= node
    }

    inline fun <reified T : Component> addComponent(): T = addComponent(T::class)

    /**
     * Makes a component of [type] around a plain content named after the type, and adds it.
     */
    fun <T : Component> addComponent(type: KClass<T>): T =
        type.java.getConstructor(Content::class.java).newInstance(BasicContent(type.java.simpleName))
            .also { componentList += it }

    fun removeComponent(component: Component) {
        componentList -= component
    }

    fun componentOrNull(type: KType): Component? =
        componentList.firstOrNull { (type.classifier as KClass<*>).java.isInstance(it) }

    inline fun <reified T : Component> component(): T =
        componentOrNull(typeOf<T>()) as T? ?: error("Node '$name' has no ${T::class.java.simpleName}")
}

/**
 * Wraps this content as a node, as in `create(name) { node() }`.
 */
fun Content.node() = Node(this)

class Scene {
    lateinit var root: Node
        private set

    fun open(node: Node) {
        root = node
    }
}
