package com.mitanor.sdk.player

/**
 * Progresso da reprodução em tempo real.
 */
data class PlaybackProgress(
    val positionMs: Long,
    val durationMs: Long,
    val percent: Float
)
