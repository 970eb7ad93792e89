// Stand-in for the vexel engine (io.vexel): the audio device. It plays nothing; each play prints
// one line and is kept in [played].
package io.vexel.sound

data class SoundId(val id: Int)

class Audio {
    var sources = 0
        private set
    val played = mutableListOf<Pair<SoundId, Int>>()

    fun setupSources(count: Int) {
        sources = count
    }

    fun play(sound: SoundId, source: Int) {
        played += sound to source
        println("[ Audio ] sound ${sound.id} on source $source")
    }
}
