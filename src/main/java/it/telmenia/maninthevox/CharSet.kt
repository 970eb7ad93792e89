/*
 * Turns text into a per-character list of voxel models for drawing. CharSet wraps a Content,
 * exposing it by delegation, and holds one MutableContentAttachment per glyph, each from use().
 * Two transient lists index the letter and digit attachments in alphabetical and numeric order,
 * and modelsFromString looks up each character of a string through them.
 */
package it.telmenia.maninthevox

import io.vexel.core.contents.Content
import io.vexel.core.contents.attachments.MutableContentAttachment
import io.vexel.core.contents.scene.Component
import io.vexel.graphics.voxels.contents.VoxelModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class CharSet(private val content: Content) : Content by content, Component {

	/**
	 * All [VoxelModel]s. Lowercase for letters.
	 */
	var dash: MutableContentAttachment<VoxelModel> = use()
	var a: MutableContentAttachment<VoxelModel> = use()
	var b: MutableContentAttachment<VoxelModel> = use()
	var c: MutableContentAttachment<VoxelModel> = use()
	var d: MutableContentAttachment<VoxelModel> = use()
	var e: MutableContentAttachment<VoxelModel> = use()
	var f: MutableContentAttachment<VoxelModel> = use()
	var g: MutableContentAttachment<VoxelModel> = use()
	var h: MutableContentAttachment<VoxelModel> = use()
	var i: MutableContentAttachment<VoxelModel> = use()
	var j: MutableContentAttachment<VoxelModel> = use()
	var k: MutableContentAttachment<VoxelModel> = use()
	var l: MutableContentAttachment<VoxelModel> = use()
	var m: MutableContentAttachment<VoxelModel> = use()
	var n: MutableContentAttachment<VoxelModel> = use()
	var o: MutableContentAttachment<VoxelModel> = use()
	var p: MutableContentAttachment<VoxelModel> = use()
	var q: MutableContentAttachment<VoxelModel> = use()
	var r: MutableContentAttachment<VoxelModel> = use()
	var s: MutableContentAttachment<VoxelModel> = use()
	var t: MutableContentAttachment<VoxelModel> = use()
	var u: MutableContentAttachment<VoxelModel> = use()
	var v: MutableContentAttachment<VoxelModel> = use()
	var w: MutableContentAttachment<VoxelModel> = use()
	var x: MutableContentAttachment<VoxelModel> = use()
	var y: MutableContentAttachment<VoxelModel> = use()
	var z: MutableContentAttachment<VoxelModel> = use()
	var _0: MutableContentAttachment<VoxelModel> = use()
	var _1: MutableContentAttachment<VoxelModel> = use()
	var _2: MutableContentAttachment<VoxelModel> = use()
	var _3: MutableContentAttachment<VoxelModel> = use()
	var _4: MutableContentAttachment<VoxelModel> = use()
	var _5: MutableContentAttachment<VoxelModel> = use()
	var _6: MutableContentAttachment<VoxelModel> = use()
	var _7: MutableContentAttachment<VoxelModel> = use()
	var _8: MutableContentAttachment<VoxelModel> = use()
	var _9: MutableContentAttachment<VoxelModel> = use()
	var dot: MutableContentAttachment<VoxelModel> = use()

	/**
	 * Order must follow 'a'..'z' because the index is the character's offset from 'a', e.g. 'c' -
	 * 'a' = 2 gives c. The list keeps the attachment objects present at construction, so a later
	 * reassignment of a letter var is not seen here.
	 */
	@Transient
	private val charModels = listOf(
		a, b, c, d, e, f, g, h, i, j, k, l, m,
		n, o, p, q, r, s, t, u, v, w, x, y, z
	)

	/**
	 * Indexed by offset from '0', so '7' - '0' = 7 gives _7.
	 */
	@Transient
	private val numberModels = listOf(_0, _1, _2, _3, _4, _5, _6, _7, _8, _9)

	/**
	 * Output has one entry per input character, so an empty string gives an empty list. Uppercase
	 * shares the lowercase models ('B' - 'A' = 1 gives b). A space yields null rather than a
	 * model. '_' and every character not otherwise matched fall back to the dash model.
	 */
	fun modelsFromString(string: String) = string.map { ch ->
		when(ch) {
			in 'a'..'z' -> charModels[ch - 'a'].get()
			in 'A'..'Z' -> charModels[ch - 'A'].get()
			in '0'..'9' -> numberModels[ch - '0'].get()
			'.' -> dot.get()
			'_' -> dash.get()
			' ' -> null
			else -> dash.get()
		}
	}
}
