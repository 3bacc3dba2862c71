/*
 * Defines the closed set of one-off events that the controller's events SharedFlow carries, where
 * each subclass holds the times in milliseconds that matter to it.
 */
package com.mitanor.sdk.player

/**
 * Eventos de timeline restritos e single fires.
 */
sealed class PlayerEvent {
    data class Loaded(val durationMs: Long) : PlayerEvent()
    data class Playing(val positionMs: Long) : PlayerEvent()
    data class Paused(val positionMs: Long) : PlayerEvent()
    /**
     * Ended carries no data, so there is only one instance.
     */
    object Ended : PlayerEvent()
    data class Progress(val positionMs: Long, val durationMs: Long, val percent: Float) : PlayerEvent()
    data class Seeked(val positionMs: Long) : PlayerEvent()
    data class FullScreenChanged(val isFullScreen: Boolean) : PlayerEvent()
}
