package com.mitanor.sdk.player

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Progresso da reprodução em tempo real.
 */
@StabilityInferred(parameters = 1)
data class PlaybackProgress(
    val positionMs: Long,
    val durationMs: Long,
    val percent: Float
)
