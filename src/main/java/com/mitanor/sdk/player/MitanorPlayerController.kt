package com.mitanor.sdk.player

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Controlador imperativo do player.
 */
interface MitanorPlayerController {
    
    /**
     * Inicia ou retoma a reprodução.
     */
    fun play()

    /**
     * Pausa o vídeo
     */
    fun pause()

    /**
     * Avança na timeline
     * @param positionMs Ponto de destino do stream em milissegundos
     */
    fun seekTo(positionMs: Long)

    /**
     * Progresso da reprodução em tempo real.
     */
    val progressFlow: StateFlow<PlaybackProgress>

    /**
     * Estado atual do player.
     */
    val state: StateFlow<PlayerState>

    /**
     * Fluxo global de eventos Single-Fire (Como "FullScreenChanged", "Ended").
     */
    val events: SharedFlow<PlayerEvent>

    /**
     * Posiciona a reprodução na percentagem indicada da duração.
     */
    fun seekToPercent(percent: Float)

    /**
     * Define o volume em percentagem.
     */
    fun setVolume(percent: Int)

    /** Muta o volume. */
    fun mute()

    /** Remove o estado mutado. */
    fun unmute()

    /** Passa para o próximo item. */
    fun next()

    /** Volta ao item anterior. */
    fun previous()

    /**
     * Altera a interface no modo físico e visual FullScreen
     */
    fun setFullScreen(isFullScreen: Boolean)

    /**
     * Toggle reativo de ecrã inteiro.
     */
    fun toggleFullScreen()

    /**
     * Posição atual da reprodução em milissegundos.
     */
    fun getCurrentPosition(): Long

    /**
     * Duração total detectada pelo Player em milissegundos.
     */
    fun getDuration(): Long
}
