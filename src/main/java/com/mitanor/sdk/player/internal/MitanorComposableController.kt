/*
 * Mirrors an attached MitanorMediaPlayer into the state, progress and event flows, and forwards
 * commands to its ExoPlayer. Until attach runs and after detach, every command does nothing and
 * every getter returns 0. A Player.Listener turns ExoPlayer callbacks into events. While playback
 * runs, a job in the attached scope polls progress every 500 ms. The state and events of the media
 * player are copied into this controller's own flows by collectors that live as long as that
 * scope.
 */
package com.mitanor.sdk.player.internal

import androidx.media3.common.Player
import com.mitanor.sdk.player.MitanorPlayerController
import com.mitanor.sdk.player.PlaybackProgress
import com.mitanor.sdk.player.PlayerEvent
import com.mitanor.sdk.player.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MitanorComposableController : MitanorPlayerController {
  private var player: MitanorMediaPlayer? = null
  private val exo get() = player?.exoPlayer
  private var scope: CoroutineScope? = null
  private var progressJob: Job? = null
  /**
   * Starts at full volume, so calling unmute before any mute sets the volume to 1.
   */
  private var volumeBeforeMute = 1f

  private val stateValue = MutableStateFlow<PlayerState>(PlayerState.Idle)
  override val state: StateFlow<PlayerState> = stateValue
  private val progress = MutableStateFlow(PlaybackProgress(0, 0, 0f))
  override val progressFlow: StateFlow<PlaybackProgress> = progress
  /**
   * The 64-slot buffer lets tryEmit succeed inside listener callbacks without suspending. When the
   * buffer is full and subscribers lag behind, tryEmit returns false and the event is dropped.
   */
  private val eventFlow = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 64)
  override val events: SharedFlow<PlayerEvent> = eventFlow

  private val listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      when (playbackState) {
        // Loaded carries the duration at this moment, which getDuration clamps to 0 while it is
        // unknown.
        Player.STATE_READY -> eventFlow.tryEmit(PlayerEvent.Loaded(getDuration()))
        Player.STATE_ENDED -> eventFlow.tryEmit(PlayerEvent.Ended)
      }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      val position = getCurrentPosition()
      eventFlow.tryEmit(if (isPlaying) PlayerEvent.Playing(position) else PlayerEvent.Paused(position))
      // Each change cancels the previous poller and starts a new one. UNDISPATCHED runs the first
      // updateProgress inside this callback, so a Progress event follows Playing or Paused at
      // once. isPlaying is the captured parameter, so the loop stops only when the next change or
      // the scope cancels it. On a pause, only one snapshot is taken.
      progressJob?.cancel()
      progressJob = scope?.launch(start = CoroutineStart.UNDISPATCHED) {
        updateProgress()
        while (isPlaying) {
          delay(500)
          updateProgress()
        }
      }
    }

    override fun onPositionDiscontinuity(old: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
      // Only user seeks are reported. Automatic moves to the next item and other discontinuities
      // emit nothing.
      if (reason == Player.DISCONTINUITY_REASON_SEEK) eventFlow.tryEmit(PlayerEvent.Seeked(newPosition.positionMs))
    }
  }

  private suspend fun updateProgress() {
    val duration = getDuration()
    val position = getCurrentPosition()
    // For example, position 1500 and duration 3000 give 50f. A position past the duration is
    // capped at 100f, and an unknown duration of 0 gives 0f.
    val percent = if (duration > 0) (position * 100f / duration).coerceAtMost(100f) else 0f
    progress.value = PlaybackProgress(position, duration, percent)
    // Unlike tryEmit, emit suspends when the buffer is full instead of dropping the event.
    eventFlow.emit(PlayerEvent.Progress(position, duration, percent))
  }

  fun attach(player: MitanorMediaPlayer, scope: CoroutineScope) {
    this.player = player
    this.scope = scope
    player.exoPlayer.addListener(listener)
    // The two collectors run until the caller cancels the scope, which also stops the progress
    // job.
    scope.launch { player.stateFlow.collect { stateValue.value = it } }
    scope.launch { player.events.collect { eventFlow.emit(it) } }
  }

  /** The caller cancels the scope given to [attach], which ends its collectors and progress job. */
  fun detach() {
    // The listener has to be removed before player is cleared, because exo is read through player.
    exo?.removeListener(listener)
    player = null
    scope = null
  }

  override fun play() { exo?.play() }
  override fun pause() { exo?.pause() }
  override fun seekTo(positionMs: Long) { exo?.seekTo(positionMs) }
  /**
   * percent is on a 0 to 100 scale. For example, 50f on a duration of 3000 seeks to 1500, and an
   * unknown duration seeks to 0.
   */
  override fun seekToPercent(percent: Float) = seekTo((getDuration() * percent / 100).toLong())
  /**
   * For example, 40 becomes an ExoPlayer volume of 0.4f.
   */
  override fun setVolume(percent: Int) { exo?.volume = percent / 100f }

  override fun mute() {
    exo?.let {
      // The volume is saved only when it is above 0, so muting twice does not overwrite the saved
      // level with 0.
      if (it.volume > 0f) volumeBeforeMute = it.volume
      it.volume = 0f
    }
  }

  override fun unmute() { exo?.volume = volumeBeforeMute }
  override fun next() { exo?.seekToNextMediaItem() }
  override fun previous() { exo?.seekToPreviousMediaItem() }
  override fun setFullScreen(isFullScreen: Boolean) { player?.setFullScreen(isFullScreen) }
  override fun toggleFullScreen() { player?.let { it.setFullScreen(!it.isFullScreen) } }
  override fun getCurrentPosition(): Long = exo?.currentPosition ?: 0L
  /**
   * ExoPlayer reports an unknown duration as the negative C.TIME_UNSET, and this call clamps it to
   * 0.
   */
  override fun getDuration(): Long = exo?.duration?.coerceAtLeast(0L) ?: 0L
}
