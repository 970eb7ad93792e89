// Stand-in for the vexel engine (io.vexel): voxel rendering components, kept as plain state since
// nothing is drawn.
package io.vexel.graphics.voxels.components

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Component
import io.vexel.graphics.voxels.contents.VoxelModel
import io.vexel.graphics.voxels.contents.VoxelPalette
import kotlinx.serialization.Serializable

@Serializable
class RenderParameters(private val content: Content) : Content by content, Component {
    var antiAliasing = 1f
    var useTimeAsRandomSeed = false
}

@Serializable
class Skybox(private val content: Content) : Content by content, Component {
    var topColor = Float3(0.5f, 0.7f, 1f)
    var bottomColor = Float3(0.5f)
    var sunlightColor = Float3(1f)
    var skyEmission = 1f
    var sunlightEmission = 1f
    var ambientEmission = 1f
    var sunlightSharpness = 1f
}

@Serializable
class Voxel(private val content: Content) : Content by content, Component {
    var model: MutableContentAttachment<VoxelModel> = use()
    var palette: MutableContentAttachment<VoxelPalette> = use()
    var paletteOffset = 0
    var enabled = true
}
