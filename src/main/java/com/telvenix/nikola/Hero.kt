package com.telvenix.nikola

/**
 * A menu entry. id picks the art, name is shown, and level is the default index into levels.
 */
internal class Hero(
    val id: String,
    val name: String,
    val level: Int,
)
