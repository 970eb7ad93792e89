// Stand-in for the vexel engine (io.vexel): voxel models and palettes. A model is a named blank
// placeholder with no voxel data.
package io.vexel.graphics.voxels.contents

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import kotlinx.serialization.Serializable

@Serializable
class VoxelModel(private val content: Content) : Content by content

@Serializable
class VoxelMaterial(
    var color: Float3 = Float3(1f),
    var emissive: Float = 0f,
    var roughness: Float = 1f,
)

@Serializable
class VoxelPalette(private val content: Content) : Content by content {
    var materials: List<VoxelMaterial> = emptyList()

    /**
     * The renderer would read the materials again here; nothing is drawn.
     */
    fun reload() {
    }
}
