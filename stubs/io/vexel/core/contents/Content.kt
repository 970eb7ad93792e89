// Stand-in for the vexel engine (io.vexel): contents, their JSON form, and the loader that reads
// them from a content folder.
package io.vexel.core.contents

import io.vexel.core.components.ComponentsIdMapping
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Node
import io.vexel.core.services.GlobalServices
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import io.vexel.graphics.voxels.components.Skybox
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelModel
import io.vexel.graphics.voxels.contents.VoxelPalette
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import kotlin.reflect.KClass

/**
 * Anything the engine stores. Content types wrap a plain [BasicContent] and delegate to it.
 */
interface Content {
    val name: String

    fun <T : Content> use(): MutableContentAttachment<T> = MutableContentAttachment()

    fun <T : Any> service(type: KClass<T>, name: String): T = GlobalServices.get(type)

    fun <T : Content> loadByKey(key: String): T = GlobalServices.get(Content::class).loadByKey(key)

    /**
     * Makes a named content and hands it to [factory], which wraps it, e.g. `create(name) { node() }`.
     */
    fun create(name: String, factory: Content.() -> Content): Content = BasicContent(name).factory()
}

@Serializable
class BasicContent(override val name: String = "") : Content

/**
 * A plug-in's serializers, joined to the engine's (ServiceLoader entries under META-INF/services).
 */
interface ContentSerializersModule {
    val module: SerializersModule
}

object Contents {
    private val engineModule = SerializersModule {
        polymorphic(Content::class) {
            subclass(BasicContent::class)
            subclass(Node::class)
            subclass(VoxelModel::class)
            subclass(VoxelPalette::class)
            subclass(Transform::class)
            subclass(Camera::class)
            subclass(RenderParameters::class)
            subclass(Skybox::class)
            subclass(Voxel::class)
        }
    }

    /**
     * The engine's JSON: its own serializers plus every registered ContentSerializersModule.
     */
    val json = Json {
        serializersModule = ServiceLoader.load(ContentSerializersModule::class.java)
            .fold(engineModule) { module, plugin -> module + plugin.module }
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * The engine's own component types plus those every registered ComponentsIdMapping lists.
     */
    val componentClasses: Set<KClass<*>> = setOf(
        Transform::class, Camera::class, RenderParameters::class, Skybox::class, Voxel::class
    ) + ServiceLoader.load(ComponentsIdMapping::class.java).flatMap { it.componentClasses }

    fun encode(content: Content) = json.encodeToString(PolymorphicSerializer(Content::class), content)

    fun decode(text: String) = json.decodeFromString(PolymorphicSerializer(Content::class), text)
}

/**
 * The Content service: key `k` is the file `k.json` in [folder]. Each key is read once and the
 * same instance is returned after.
 */
class ContentFolder(private val folder: Path) : Content {
    override val name = folder.toString()

    private val loaded = mutableMapOf<String, Content>()

    val keys: Set<String>
        get() = loaded.keys

    @Suppress("UNCHECKED_CAST")
    override fun <T : Content> loadByKey(key: String): T = loaded.getOrPut(key) { read(key) } as T

    private fun read(key: String): Content {
        val file = folder.resolve("$key.json")
        if (!Files.isRegularFile(file))
            error("Content '$key' not found: no file $file")
        return Contents.decode(Files.readString(file)).also { checkComponents(key, it) }
    }

    private fun checkComponents(key: String, content: Content) {
        if (content !is Node) return
        content.components.forEach {
            if (it::class !in Contents.componentClasses)
                error("Content '$key' holds component ${it::class.java.name}, which no ComponentsIdMapping registers")
        }
        content.children.forEach { checkComponents(key, it) }
    }
}
