package com.mitanor.sdk.player

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Eventos de timeline restritos e single fires.
 */
@StabilityInferred(parameters = 1)
sealed class PlayerEvent {
    @StabilityInferred(parameters = 1)
    data class Loaded(val durationMs: Long) : PlayerEvent()
    @StabilityInferred(parameters = 1)
    data class Playing(val positionMs: Long) : PlayerEvent()
    @StabilityInferred(parameters = 1)
    data class Paused(val positionMs: Long) : PlayerEvent()
    /**
     * Ended carries no data, so one shared instance serves every occurrence.
     */
    @StabilityInferred(parameters = 1)
    object Ended : PlayerEvent()
    /**
     * Progress repeats the PlaybackProgress fields, but as a single event rather than the
     * progressFlow state.
     */
    @StabilityInferred(parameters = 1)
    data class Progress(val positionMs: Long, val durationMs: Long, val percent: Float) : PlayerEvent()
    @StabilityInferred(parameters = 1)
    data class Seeked(val positionMs: Long) : PlayerEvent()
    @StabilityInferred(parameters = 1)
    data class FullScreenChanged(val isFullScreen: Boolean) : PlayerEvent()
}
