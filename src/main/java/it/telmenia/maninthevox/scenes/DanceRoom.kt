/*
 * Builds the room's dance sequence as a timeline. When the returned timeline starts, it opens the
 * room content and finds the furniture, walls, floors, characters, camera and waypoint paths by
 * name, then plays a nested timeline on the shared clock that animates them by bar and beat. The
 * speaker beat, the two wall pulses and the look-at controller are kept in fields so that later
 * events in that nested timeline can drive or stop what earlier events started. Every node lookup
 * is force-unwrapped, so the room content must contain each named node.
 */
package it.telmenia.maninthevox.scenes

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.lerp

import io.vexel.core.contents.Content
import io.vexel.core.contents.scene.Component
import io.vexel.core.contents.scene.Node
import io.vexel.core.contents.scene.Scene
import io.vexel.core.math.lerp
import io.vexel.core.services.Time
import io.vexel.core.services.Timeline
import io.vexel.core.services.timeline
import io.vexel.graphics.components.Camera
import io.vexel.graphics.components.Transform
import io.vexel.graphics.voxels.components.RenderParameters
import io.vexel.graphics.voxels.components.Skybox
import io.vexel.graphics.voxels.components.Voxel
import io.vexel.graphics.voxels.contents.VoxelMaterial

import it.telmenia.maninthevox.LookAt
import it.telmenia.maninthevox.Screen
import it.telmenia.maninthevox.Speakers
import it.telmenia.maninthevox.WaypointSystem
import it.telmenia.maninthevox.characters.Cat
import it.telmenia.maninthevox.characters.Row
import it.telmenia.maninthevox.easeOutCubic
import it.telmenia.maninthevox.easeOutExpo
import it.telmenia.maninthevox.pulse
import it.telmenia.maninthevox.getBar
import it.telmenia.maninthevox.getBeat
import it.telmenia.maninthevox.nodeByName
import it.telmenia.maninthevox.nodeByType

import kotlin.reflect.typeOf

/**
 * All the timelines this class builds are started through time, and scene content is read from
 * scene.root only after room has been opened.
 */
class DanceRoom(private val scene: Scene, private val content: Content, private val waypoints: WaypointSystem, private val time: Time) {

  companion object {
    /**
     * Material indices read from the palette of the right back wall; WALL1 gives the material
     * animated as the left wall.
     */
    const val WALL0 = 17
    const val WALL1 = 18
  }

  /**
   * Loaded when the object is constructed; the cast throws if the content under that key is not a
   * Node.
   */
  private val room = content.loadByKey("telmenia.it.maninavox.room") as Node

  /**
   * Stored so that the event at bar 36 can stop the beat started at time zero.
   */
  private var speakersBeating: Timeline? = null

  /**
   * These stay null until the events at bar 3 and bar 3 plus one beat run, so the stop calls at
   * bar 28 use safe calls.
   */
  private var rightWallPulse: Timeline? = null
  private var leftWallPulse: Timeline? = null

  /**
   * Created when the scene opens, so the safe calls in the nested timeline do nothing before then.
   */
  private var lookAt: LookAt? = null

  /**
   * All lookups sit inside at(0F) so they run after scene.open(room) has placed the room under
   * scene.root.
   */
  fun scene() = timeline {
    at(0F) {
      scene.open(room)

      // Find the furniture nodes
      val shelf = nodeByName(scene.root, "Shelf")?.component<Transform>()!!
      // Each !! throws NullPointerException if a node with that exact name is missing.
      val picture = nodeByName(scene.root, "Picture")?.component<Transform>()!!
      val computerNode = nodeByName(scene.root, "Computer")!!
      val computerPalette = computerNode.component<Voxel>().palette.get()
      val screen = Screen(computerPalette)
      val speakerL = nodeByName(scene.root, "Speaker L")?.component<Transform>()!!
      val speakerR = nodeByName(scene.root, "Speaker R")?.component<Transform>()!!
      val speakers = Speakers(speakerL, speakerR)
      val roomba = nodeByName(scene.root, "Roomba")?.component<Transform>()!!

      // These three are scaled to zero at bar 1; the speakers and computer stay.
      val furniture = listOf(shelf, picture, roomba)

      val rightWall = nodeByName(scene.root, "RightBackWall")!!.component<Voxel>()
      // This one palette supplies both wall materials and is reloaded during the roughness tween.
      val palette = rightWall.palette.get()
      val rightWallMaterial = palette.materials.get(WALL0)
      val leftWall = nodeByName(scene.root, "LeftBackWall")!!.component<Voxel>()
      val leftWallMaterial = palette.materials.get(WALL1)

      // First retrieve the floor nodes, and then map them to their transform
      val floorTileNodes = nodeByName(scene.root, "Floor")!!.children
      val floorTiles = floorTileNodes.map { it.component<Transform>() }

      val discoTileNodes = nodeByName(scene.root, "DiscoFloor")!!.children
      val discoTiles = discoTileNodes.map { it.component<Transform>() }
      val discoTileModels = discoTileNodes.map { it.component<Voxel>() }

      // first() throws if DiscoFloor has no children; the lights read that first tile's palette.
      val discoLights = DiscoLights(discoTileModels.first().palette.get())

      val skybox = nodeByType<Skybox>(scene.root)!!
      val renderParameters = nodeByType<RenderParameters>(scene.root)!!
        .apply {
          antiAliasing = 1.1F
        }

      val catNode = nodeByName(scene.root, "Cat")!!
      // The character's transform is on the named node, while its model component is on the first
      // child, which must exist.
      val catModelNode = catNode.children.first()
      val catTransform = catNode.component<Transform>()
      val cat = catModelNode.component<Cat>()

      val rowNode = nodeByName(scene.root, "Row")!!
      val rowModelNode = rowNode.children.first()
      val rowTransform = rowNode.component<Transform>()
      val row = rowModelNode.component<Row>()

      val ballNode = nodeByName(scene.root, "Ball")!!
      val ballModel = ballNode.component<Voxel>()
      // Enabled but held at scale zero, so the ball stays invisible until scaleIn at bar 1 plus
      // two beats.
      ballModel.enabled = true
      val ball = ballNode.component<Transform>()
      ball.scale = Float3(0F)

      val jumpToFloorPath = nodeByName(scene.root, "JumpToFloor Path")?.children!!
      val dancePath = nodeByName(scene.root, "Dance Path")?.children!!
      val catDancePath = nodeByName(scene.root, "CatDance Path")?.children!!
      val catJumpToFloor = nodeByName(scene.root, "CatJumpBackToFloor Path")!!.children

      val cameraNode = nodeByName(scene.root, "Camera")!!
      val camera = cameraNode.component<Camera>()
      val cameraTransform = cameraNode.component<Transform>()

      // Children in order are keyframes that move the look-at anchor.
      val cameraTravels = nodeByName(this@DanceRoom.scene.root, "Dance Camera")!!.children.map {
        it.component<Transform>()
      }

      val initialAnchor = nodeByName(scene.root, "Initial Anchor")!!.component<Transform>()
      val initialTarget = nodeByName(scene.root, "Initial Target")!!.component<Transform>()

      lookAt = LookAt(cameraTransform)

      removeWaypointVisuals(scene.root)

      // Times in this nested timeline count from when it is played, which is the moment the room
      // opens.
      time play timeline {
        at(0F) {
          speakersBeating = speakers.beat()
          time play speakersBeating!!
          lookAt?.anchor(initialAnchor, initialTarget)
        }

        at(0F) {
          // Initial outfit
          row.putOn(Row.ClothesPiece.Shoes)
          row.putOn(Row.ClothesPiece.Jacket)
          row.putOn(Row.ClothesPiece.Shirt)
        }

        at(0F) { screen.emit(1F) }

        at(getBar(3F)) {
          rightWallPulse = pulseWall(rightWallMaterial ,getBeat(2F))
          time play rightWallPulse!!
        }

        at(getBar(3F) + getBeat(1F)) {
          leftWallPulse = pulseWall(leftWallMaterial, getBeat(2F))
          time play leftWallPulse!!
        }

        // The camera follows the anchor only during the first 16 bars.
        from(0F to getBar(16F)) { lookAt?.process() }

        from(0F to getBar(100F)) {
          screen.showShader(it)
          // With it at 0.5 the ball's y angle is 0.5 * 100 * 50 = 2500.
          ball.eulerRotation = Float3(0F, it*100*50, 0F)
        }

        // Furniture out
        at(getBar(1F)) { scaleOut(getBeat(2F), furniture) }

        // Ball in
        at(getBar(1F) + getBeat(2F)) { scaleIn(getBeat(2F), listOf(ball)) }

        // Disco lights
        at(getBar(2F)) { time play discoLights.play(getBar(100F)) }

        // Read once while the nested timeline is built, so each tick interpolates from the
        // original roughness and not from the previous tick's value.
        val rightWallRoughness = rightWallMaterial.roughness
        val leftWallRoughness = leftWallMaterial.roughness

        from(getBar(1F) to getBar(1F) + getBeat(1F)) {
          rightWallMaterial.roughness = rightWallRoughness.lerp(0.05F, it)
          leftWallMaterial.roughness = leftWallRoughness.lerp(0.05F, it)

          palette.reload()
        }

        at(getBar(2F)) {
          println("[ Floor swap ]")
          time play floorOut(floorTiles)
        }
        at(getBar(2F) + getBeat(1F)) {
          // Tiles are zeroed before they are enabled because floorIn staggers them, and a later
          // tile would otherwise show at full size until its interval begins.
          discoTiles.forEach { it.scale = Float3(0F) }
          discoTileModels.forEach { it.enabled = true }

          time play floorIn(discoTiles)
        }

        // Fade the sky out into the dance lighting
        val ambientEmission = 0.1F
        // Like the roughness values, these are captured before playback so the fade has fixed
        // start points.
        val fromSkyEmission = skybox.skyEmission
        val fromSunlightEmission = skybox.sunlightEmission
        val fromAmbientEmission = skybox.ambientEmission
        from(getBar(2F) to getBar(4F)) {
          skybox.skyEmission = fromSkyEmission.lerp(0F, it)
          skybox.sunlightEmission = fromSunlightEmission.lerp(0F, it)
          skybox.ambientEmission = fromAmbientEmission.lerp(ambientEmission, it)
        }

        // Row jump to floor
        at(getBar(3F)) {
          // The rate is 10 divided by one beat's length; the cat below uses 5, half of Row's.
          time play waypoints.move(rowTransform, 10F / getBeat(1F), jumpToFloorPath)
          time play row.walk()
        }
        at(getBar(3F) + getBeat(1F)) {
          time play waypoints.move(catTransform, 5F / getBeat(1F), catJumpToFloor)
          time play cat.walk()
        }

        at(getBar(3F) + getBeat(2F)) {
          time play row.stand()
        }

        // Dance Row
        at(getBar(4F)) {
          time play waypoints.moveCycling(rowTransform, 10F / getBeat(1F), dancePath)
          time play row.walk()
        }
        at(getBar(5F) + getBeat(1F)) {
          time play waypoints.moveCycling(catTransform, 5F / getBeat(1F), catDancePath)
          time play cat.walk()
        }

        // Flash the ambient light on each beat
        (0 until 16).forEach {
          // There are 16 flashes, one beat apart from bar 12; for it = 3 the flash is at
          // getBar(12F) + 3 beats and resets 0.1 later.
          at(getBar(12F) + getBeat(1F) * it) {
            skybox.ambientEmission = 10000F
          }
          at(getBar(12F) + getBeat(1F) * it + 0.1F) {
            skybox.ambientEmission = ambientEmission
          }
        }

        // Mutated inside the forEach; each from() builds its pair from the current value before
        // start is advanced.
        var start: Float

        start = getBar(6F)

        at(getBar(6F)) { camera.hFov = 80F }

        // For keyframes A, B, C this gives (A,B),(B,C); five copies make ten moves, each lasting
        // one beat and starting two beats after the last.
        val cameraTravelPairs = cameraTravels.dropLast(1).zip(cameraTravels.drop(1))
        val repeatedCameraTravels = cameraTravelPairs + cameraTravelPairs + cameraTravelPairs + cameraTravelPairs + cameraTravelPairs

        repeatedCameraTravels
          .forEach { (fromTravel, toTravel) ->
            this.from(start to start + getBeat(1F)) { t ->
              initialAnchor.position = fromTravel.position.lerp(toTravel.position, easeOutCubic(t))
              initialAnchor.rotation = lerp(fromTravel.rotation, toTravel.rotation, easeOutCubic(t))
            }

            // Next sequence offset is the current plus two beats
            start += getBeat(2F)
          }

        // The wall pulses end here, while the speaker beat runs until bar 36.
        at(getBar(28F)) {
          rightWallPulse?.stop()
          leftWallPulse?.stop()
        }

        at(getBar(36F)) {
          speakersBeating?.stop()
        }

      }
    }
  }

  /**
   * Passes typeOf<T>() to the two-argument nodeByType so callers can name the component type as a
   * type parameter.
   */
  private inline fun <reified T : Component> nodeByType(node: Node): T? {
    return nodeByType(node, typeOf<T>())
  }

  /**
   * For one beat the emissive value is half of pulse(it, an eighth of a beat); repeat then takes
   * the given period, which both callers set to two beats.
   */
  private fun pulseWall(material: VoxelMaterial, period: Float) = timeline {
    from(0F to getBeat(1F)) {
      material.emissive = 0.5F * pulse(it, getBeat(0.125F))
    }

    repeat(period)
  }

  /**
   * Tile i starts at 0.25 * getBeat(i), so the tiles shrink one after another, each over one beat.
   */
  private fun floorOut(floorTiles: List<Transform>) = timeline {
    floorTiles.forEachIndexed { index, tile ->
      val offset = 0.25F * getBeat(index.toFloat())
      val duration = getBeat(1F)

      // Start values are taken when the timeline is built, so the shrink and the 180-degree y flip
      // run from each tile's own pose.
      val fromScale = tile.scale
      val rotation = tile.eulerRotation

      from(offset to (offset + duration)) {
        tile.scale = fromScale.lerp(Float3(0F), it)
      }

      // Flip it around
      from(offset to (offset + duration)) {
        tile.eulerRotation = Float3(
          x = rotation.x,
          y = rotation.y.lerp(rotation.y + 180F, it),
          z = rotation.z
        )
      }
    }
  }

  /**
   * This reverses floorOut: each tile turns from 180 degrees behind its current y angle back to
   * that angle, with the same staggered starts.
   */
  private fun floorIn(floorTiles: List<Transform>) = timeline {
    floorTiles.forEachIndexed { index, tile ->
      val offset = 0.25F * getBeat(index.toFloat())
      val duration = getBeat(1F)

      val rotation = tile.eulerRotation
      val fromY = rotation.y - 180F
      val toY = rotation.y

      from(offset to (offset + duration)) {
        // The scale target is always 1, whatever scale the tile had before.
        tile.scale = Float3(0F).lerp(Float3(1F), it)
      }

      from(offset to (offset + duration)) {
        tile.eulerRotation = Float3(
          x = rotation.x,
          y = fromY.lerp(toY, it),
          z = rotation.z
        )
      }
    }
  }

  /**
   * Starting scales are taken when this is called and paired by index with their transforms; in
   * the zip, toScale is the transform being written.
   */
  private fun scaleOut(duration: Float, scaleTargets: List<Transform>) {
    val fromScales = scaleTargets.map { it.scale }
    time play timeline {
      from(0.0F to duration) {
        scaleTargets.zip(fromScales).forEach { (toScale, fromScale) ->
          toScale.scale = fromScale.lerp(Float3(0.0F, 0.0F, 0.0F), easeOutExpo(it))
        }
      }
    }
  }

  /**
   * Every target grows from zero to exactly 1 with easeOutExpo, so a target with a different
   * resting scale ends at 1.
   */
  private fun scaleIn(duration: Float, scaleTargets: List<Transform>) {
    time play timeline {
      from(0.0F to duration) { t ->
        scaleTargets.forEach {
          it.scale = Float3(0F).lerp(Float3(1F), easeOutExpo(t))
        }
      }
    }
  }
}
