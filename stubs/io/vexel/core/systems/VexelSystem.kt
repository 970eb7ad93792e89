// Stand-in for the vexel engine (io.vexel): the system interface the engine loop calls.
package io.vexel.core.systems

interface VexelSystem {
    fun start()
    fun process()
    fun stop()
}
