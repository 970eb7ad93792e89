/*
 * Chooses where align places a letter row along X.
 */
package it.telmenia.maninthevox.text

enum class TextAlignment {
    Left,
    Right,
    Center
}
