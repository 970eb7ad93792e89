/*
 * Shared helpers that convert bars and beats to seconds at 125 bpm, turn time into an angle for
 * periodic motion, and search a node tree depth-first by name or by component type. The JvmName
 * annotations keep each extension apart from its matching top-level function on the JVM.
 */
@file:JvmName("ManInAVoxKt")

package it.telmenia.maninthevox

import io.vexel.core.contents.scene.Component
import io.vexel.core.contents.scene.Node

import kotlin.math.PI
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private const val bpm = 125.0f

/**
 * Four beats per bar: 1 bar = 4 × 60 / 125 = 1.92 seconds.
 */
fun Float.getBar(): Float {
    return this * 60.0f * 4.0f / bpm
}

fun Float.getBeat(): Float {
    return this * 60.0f / bpm
}

@JvmName("bars")
fun getBar(bars: Float) = bars.getBar()

@JvmName("beats")
fun getBeat(beats: Float) = beats.getBeat()

/**
 * Angle in radians after this many seconds of a cycle lasting period seconds; for example, 1.5
 * with period 3 gives π.
 */
fun Float.period(period: Float): Float = this * 2.0f * PI.toFloat() / period

@JvmName("periodOf")
fun period(time: Float, period: Float) = time.period(period)

fun nodeByName(node: Node, name: String): Node? {
    if (node.name == name) {
        return node
    }
    for (child in node.children) {
        val found = nodeByName(child, name)
        if (found != null)
            return found
    }
    return null
}

@JvmName("nodeByNameOf")
fun Node.nodeByName(name: String) = nodeByName(this, name)

/**
 * Lazy; a matching node is yielded without searching its own children.
 */
fun nodesByName(node: Node, name: String): Sequence<Node> {
    if (node.name == name) {
        return sequenceOf(node)
    }
    return node.children.asSequence().flatMap { child ->
        nodesByName(child, name)
    }
}


inline fun <reified T : Component> nodeByType(node: Node): T? = nodeByType(node, typeOf<T>())

@JvmName("nodeByTypeOf")
inline fun <reified T : Component> Node.nodeByType(): T? = nodeByType(this, typeOf<T>())


fun <T : Component> nodeByType(node: Node, type: KType): T? {
    val component = node.componentOrNull(type)
    if (component != null) {
        @Suppress("UNCHECKED_CAST")
        return component as T
    }
    for (child in node.children) {
        val found = nodeByType<T>(child, type)
        if (found != null)
            return found
    }
    return null
}
