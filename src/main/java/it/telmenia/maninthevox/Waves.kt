package it.telmenia.maninthevox

import kotlin.math.sin
import kotlin.math.tanh

/**
 * Returns a value beetween -1f and 1f. Sharpness determines how fast the range is reached.
 */
fun smoothSquare(t: Float, sharpness: Float) = tanh(sin(t) * sharpness)
