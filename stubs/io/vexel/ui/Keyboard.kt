// Stand-in for the vexel engine (io.vexel): the keyboard. A key is down once its name has been
// typed as a line, which the host reads from standard input.
package io.vexel.ui

import io.vexel.core.services.globalService
import java.util.concurrent.ConcurrentHashMap

enum class Key {
    Escape,
}

class Keyboard {
    private val typed = ConcurrentHashMap.newKeySet<String>()

    fun type(line: String) {
        typed += line.trim()
    }

    fun isKeyDown(key: Key) = key.name in typed
}

fun isKeyDown(key: Key) = globalService<Keyboard>().isKeyDown(key)
