package com.mitanor.sdk.player

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Estado do player, do carregamento do código de mídia até ao fim da reprodução.
 */
@StabilityInferred(parameters = 1)
sealed class PlayerState {
    @StabilityInferred(parameters = 1)
    object Idle : PlayerState()
    @StabilityInferred(parameters = 1)
    object Loading : PlayerState()
    @StabilityInferred(parameters = 1)
    data class Ready(val isLive: Boolean, val isPlaylist: Boolean, val systemMessage: String?) : PlayerState()
    @StabilityInferred(parameters = 1)
    data class PosterOnly(val posterUrl: String?, val message: String?) : PlayerState()
    @StabilityInferred(parameters = 1)
    data class Error(val message: String) : PlayerState()
    @StabilityInferred(parameters = 1)
    object Ended : PlayerState()
}
