package it.telmenia.maninthevox.scenes

import io.vexel.core.contents.scene.Node
import io.vexel.graphics.voxels.components.Voxel
import it.telmenia.maninthevox.nodeByName

/**
 * Removes the voxel visuals from the children of the path and camera waypoint nodes.
 */
fun removeWaypointVisuals(sceneRoot: Node) {
    // Only the first Voxel on each direct child is removed; the path node itself and deeper
    // descendants keep theirs.
    return listOf(
        "WalkIn Path",
        "WalkOut Path",
        "WalkBack Path",
        "WalkToChair Path",
        "JumpInChair Path",
        "CatWalk Path",
        "CatJump Path",
        "RoombaStart Path",
        "CatJumpScared Path",
        "CatJumpToRoomba Path",
        "CatRoomba Path",
        "RoombaStart Path",
        "CatJumpToFloor Path",
        "CatJumpToSpeaker Path",
        "CatJumpToRow Path",
        "CatJumpToScreen Path",
        "RoombaBump Path",
        "JumpToFloor Path",
        "Dance Path",
        "CatJumpBackToFloor Path",
        "CatDance Path",
        "Dance Camera"
    )
        .mapNotNull {
            // Names with no matching node are dropped by mapNotNull, so a missing path is skipped
            // without error.
            sceneRoot.nodeByName(it)
        }.flatMap {
            it.children
        }.forEach { node ->
            node.components.filterIsInstance<Voxel>().firstOrNull()?.let { voxel ->
                node.removeComponent(voxel)
            }
        }
}
