/*
 * States that a player moves through while it loads and plays one media code.
 */
package com.mitanor.sdk.player

/** Estado do player. */
sealed class PlayerState {
    object Idle : PlayerState()
    object Loading : PlayerState()
    /**
     * isPlaylist is true when the config listed more than one source.
     */
    data class Ready(val isLive: Boolean, val isPlaylist: Boolean, val systemMessage: String?) : PlayerState()
    data class PosterOnly(val posterUrl: String?, val message: String?) : PlayerState()
    data class Error(val message: String) : PlayerState()
    object Ended : PlayerState()
}
