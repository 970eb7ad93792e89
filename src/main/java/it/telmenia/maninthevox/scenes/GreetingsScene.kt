/*
 * Plays the greetings sequence. At time 0 it opens the greetings content, reads the anchor
 * positions, starts a looping floor-light animation and queues one greet timeline per name on
 * successive beats. Each greet timeline renders a name under an anchor, slides it in from off
 * screen, pulses its palette material, slides it out and clears the text. charSet and both anchor
 * lists are lateinit and only set inside that time-0 block, so greet and animateLights depend on
 * it having run first.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.ContentAttachmentList
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelPalette
import it.telmenia.maninthevox.CharSet
import it.telmenia.maninthevox.easeInCubic
import it.telmenia.maninthevox.easeOutCubic
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.nodeByName
import it.telmenia.maninthevox.pulse
import it.telmenia.maninthevox.text.fetchCharSet
import it.telmenia.maninthevox.text.showText
import it.telmenia.maninthevox.text.TextAlignment

class GreetingsScene(private val scene: Scene, private val content: Content, private val time: Time) {

    private val credits = content.loadByKey("telmenia.it.maninavox.greetings") as Node
    private val palette = content.loadByKey("telmenia.it.maninavox.greetings.charspalette") as VoxelPalette
    private lateinit var charSet: CharSet
    private lateinit var leftAnchors: ContentAttachmentList<Node>
    private lateinit var rightAnchors: ContentAttachmentList<Node>
    /**
     * The listed names are lowercased and sorted, then "Future Crew" is appended last without
     * being lowercased.
     */
    private val greetz = listOf(
        "Quillon",
        "3tap",
        "VELMORAX",
        "ka_ditto",
        "LWJGL Discord",
        "Tovri",
        "PVM",
        "LIA",
        "QOP",
        "Fedcon",
        "ASD",
        "Bitbendaz",
        "Brainstorm",
        "Byterapers",
        "Censor Design",
        "Cocoon",
        "Complex",
        "Conspiracy",
        "Doomsday",
        "Epoch",
        "Fairlight",
        "Farbrausch",
        "Futuris",
        "Jugz",
        "Kewlers",
        "Logicoma",
        "MFX",
        "Rebels",
        "Still",
        "TRSI",
        "The Black Lotus"
    ).map { it.lowercase() }.sorted() + "Future Crew"
    /**
     * Distance added beyond the estimated text width so a name starts and ends fully outside the
     * view.
     */
    private val outOfScreenOffset = 50.0f

    fun scene() = timeline {

        at(0.0f) {
            scene.open(credits)
            charSet = fetchCharSet(scene.root)!!

            leftAnchors = nodeByName(scene.root, "LeftAnchors")!!.children
            rightAnchors = nodeByName(scene.root, "RightAnchors")!!.children

            val leftPositions = leftAnchors.map { (it.components.filterIsInstance<Transform>().first()).position }
            val rightPositions = rightAnchors.map { it.components.filterIsInstance<Transform>().first().position }

            // index counts display slots and can skip ahead, while i stays the name's position and
            // serves as its palette material index.
            var index = 0
            var previousGreeting = ""
            time.play(animateLights())
            for (i in greetz.indices) {
                val greeting = greetz[i]
                // Skip the right slot when its greeting would overlap the one on the left of the same row
                index += if((index % 2) == 1 && previousGreeting.length + greeting.length > 13) 1 else 0
                // Even indices go left, odd ones right; rows cycle over four anchors
                val anchorIndex: Int  = (index / 2) % 4
                val(anchors, alignment, positions) = if(index % 2 == 0) Triple(leftAnchors, TextAlignment.Left, leftPositions) else Triple(rightAnchors, TextAlignment.Right, rightPositions)
                // Slot n starts at beat n + 1, and a greet lasts 4 beats, so an anchor's previous
                // name has been cleared well before the same anchor is reused 8 beats later.
                at(getBeat(index + 1.0f)) {
                    time.play(greet(greeting, i, anchors[anchorIndex], alignment, positions[anchorIndex]))
                }
                previousGreeting = greeting
                index++

            }
        }

        // palette is reloaded throughout the first 12 bars so emissive changes made by greet are
        // picked up.
        from(0.0f to getBar(12.0f)) {
            palette.reload()
        }
    }

    private fun greet(greeting: String, index: Int, anchorNode: Node, alignment: TextAlignment,
                      toPosition: Float3) = timeline {
        val anchor = anchorNode.components.filterIsInstance<Transform>().first()
        // Left-aligned names slide in from negative x and right-aligned ones from positive x; any
        // other alignment gets no offset and does not move.
        val sign = when(alignment) {
            TextAlignment.Left -> -1.0f
            TextAlignment.Right -> 1.0f
            else -> 0.0f
        }
        // Width is estimated at 5 units per character, so "epoch" starts 50 + 25 = 75 units away
        // from its anchor.
        val greetedSize = greeting.length * 5.0f
        val offset = Float3(outOfScreenOffset + greetedSize, 0.0f, 0.0f) * sign
        val fromPosition = toPosition + offset
        at(0.0f) {
            content.showText(greeting, charSet, anchorNode, alignment, palette)
            // Each glyph voxel gets the name's index as paletteOffset, the same index whose
            // material is pulsed after the slide-in.
            anchorNode.children.mapNotNull { it.components.filterIsInstance<Voxel>().firstOrNull() }.forEach {
                it.paletteOffset = index
            }
        }
        from(0.0f to getBeat(1.0f)) {
            anchor.position = lerp(fromPosition, toPosition, easeOutCubic(it))
        }

        from(getBeat(1.0f) to getBeat(2.0f)) {
            palette.materials[index].emissive = pulse(it, getBeat(0.125f))
        }

        // The name holds still between beats 2 and 3 before sliding back out.
        from(getBeat(3.0f) to getBeat(4.0f)) {
            anchor.position = lerp(toPosition, fromPosition, easeInCubic(it))
        }

        at(getBeat(4.0f)) {
            // Children are copied with toList first because detach alters the list being iterated.
            anchorNode.children.toList().forEach { anchorNode.detach(it) }
            // The anchor is left off screen, ready for the next name placed on it.
            anchor.position = fromPosition
        }

    }

    private fun animateLights(): Timeline {
        // Resolved when animateLights is called, which happens after the greetings content has
        // been opened.
        val floorLights = nodeByName(scene.root, "Lights")!!.components.filterIsInstance<Voxel>().first()

        return timeline {
            val palette = floorLights.palette.get()
            val materials = palette.materials
            // Materials 2 to 7 pulse in turn, one per beat, and the six-beat cycle then repeats.
            for(index in 0 until 6) {
                from(getBeat(index.toFloat()) to getBeat(index + 1.0f)) {
                    materials[2 + index].emissive = pulse(it, 0.1f) * 3.0f
                    palette.reload()
                }
            }
            repeat(getBeat(6.0f))
        }
    }
}
