package com.mitanor.sdk.player

/**
 * Configuração opcional ultra-específica do ExoPlayer (Advanced).
 *
 * @property minBufferMs Tempo mínimo mantido nos buffers (default: 15000ms = 15s)
 * @property maxBufferMs Tamanho máximo dos buffers na RAM antes de pausar o buffering (default: 50000ms = 50s)
 * @property bufferForPlaybackMs Latência inicial exigida para começar a rodar o vídeo (default: 2500ms = 2.5s)
 * @property bufferForPlaybackAfterRebufferMs Latência exigida para forçar resume pós-rebuffer (default: 5000ms = 5s)
 */
class AdvancedPlayerOptions @JvmOverloads constructor(
    val minBufferMs: Int = 15000,
    val maxBufferMs: Int = 50000,
    val bufferForPlaybackMs: Int = 2500,
    val bufferForPlaybackAfterRebufferMs: Int = 5000
)
