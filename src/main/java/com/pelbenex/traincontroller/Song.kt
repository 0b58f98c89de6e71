/*
 * Immutable song record; songPack defaults to false.
 */
package com.pelbenex.traincontroller

internal data class Song(
        val songPack: Boolean = false,
        val music: String,
        val name: String,
        val filename: String) {

    /**
     * Text form is only the name.
     */
    override fun toString(): String {
        return name
    }
}
