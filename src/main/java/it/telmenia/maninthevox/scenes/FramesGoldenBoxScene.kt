package it.telmenia.maninthevox.scenes

import io.vexel.core.contents.scene.Node

/**
 * Copies the children first, since detach changes the list being iterated.
 */
fun clear(node: Node) = node.children.toList().forEach(node::detach)
