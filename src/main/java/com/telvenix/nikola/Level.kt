/*
 * Pairs a level name with eight integer values given at construction.
 */
package com.telvenix.nikola

internal class Level(
    val name: String,
    val top: Int,
    val bottom: Int,
    val far: Int,
    val ground: Int,
    val stripe: Int,
    val rock: Int,
    val sun: Int,
    val decor: Int,
)
