package com.mitanor.sdk.player

/**
 * Helper para definir a obrigatoriedade visual de Next/Prev Controls
 * se a reprodução ativa for de uma Playlist.
 */
fun navButtonsVisible(state: PlayerState): Boolean = with(state) {
    // Every state other than Ready hides the next and previous buttons.
    if (this is PlayerState.Ready) {
        return this.isPlaylist
    }
    return false
}
