/*
 * Builds one ExoPlayer and loads a media code's config into it, publishing the outcome as
 * PlayerState and full-screen changes as events. Media requests go through an HTTP factory that
 * sets the User-Agent, then a default data source, then an optional cache. The same HTTP factory
 * serves ClearKey license requests. load sets Loading, then Error, PosterOnly or Ready. A player
 * listener overlays Error and Ended, and Ended is undone with the Ready that was saved last. As a
 * lifecycle observer, the player pauses whenever its owner stops.
 */
package com.mitanor.sdk.player.internal

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.mitanor.sdk.api.MitanorConfigClient
import com.mitanor.sdk.player.AdvancedPlayerOptions
import com.mitanor.sdk.player.MitanorOfflineCache
import com.mitanor.sdk.player.PlayerEvent
import com.mitanor.sdk.player.PlayerState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class MitanorMediaPlayer(
  context: Context,
  allowClearKeyDRMtoken: String?,
  advancedPlayerOptions: AdvancedPlayerOptions,
  offlineCache: MitanorOfflineCache?,
  locale: String?,
) : DefaultLifecycleObserver {
  private val state = MutableStateFlow<PlayerState>(PlayerState.Idle)
  val stateFlow: StateFlow<PlayerState> = state
  /**
   * The buffer lets setFullScreen use tryEmit from any caller without suspending.
   */
  private val eventFlow = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 16)
  val events: SharedFlow<PlayerEvent> = eventFlow
  var isFullScreen = false
    private set
  /**
   * Holds the last Ready so it can be published again when playback leaves Ended.
   */
  private var ready: PlayerState.Ready? = null

  val exoPlayer: ExoPlayer = run {
    // This factory carries allowClearKeyDRMtoken as the User-Agent. It is shared by the media data
    // source and by the DRM license requests below.
    val http = DefaultHttpDataSource.Factory().setUserAgent(allowClearKeyDRMtoken)
    val upstream = DefaultDataSource.Factory(context, http)
    // With a cache, reads are served from it first. Misses are fetched upstream and, by
    // CacheDataSource's default, written into it, so cached media can play after its server is
    // gone.
    val dataSource = offlineCache?.let {
      CacheDataSource.Factory().setCache(it.provideCache()).setUpstreamDataSourceFactory(upstream)
    } ?: upstream
    val drm = DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(http) }
    // All values are in milliseconds. DefaultLoadControl's builder throws when minBufferMs is
    // below either playback threshold or when maxBufferMs is below minBufferMs. For example, 1000,
    // 2000, 500 and 700 pass these checks.
    val loadControl = with(advancedPlayerOptions) {
      DefaultLoadControl.Builder()
        .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        .build()
    }
    ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource).setDrmSessionManagerProvider(drm))
      .setLoadControl(loadControl)
      .build()
  }.apply {
    // One locale sets the preferred audio and text language. A null locale keeps ExoPlayer's
    // defaults.
    locale?.let {
      trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setPreferredAudioLanguage(it).setPreferredTextLanguage(it).build()
    }
    addListener(object : Player.Listener {
      override fun onPlayerError(error: PlaybackException) {
        // The error's message is used when it has one, otherwise its error code name.
        state.value = PlayerState.Error(error.message ?: error.errorCodeName)
      }

      // Ended lasts until playback starts again, which brings Ready back.
      override fun onPlaybackStateChanged(playbackState: Int) {
        // Only Ended is replaced here. Error and Loading stay as they are when the playback state
        // changes.
        if (playbackState == Player.STATE_ENDED) state.value = PlayerState.Ended
        else if (state.value == PlayerState.Ended) ready?.let { state.value = it }
      }
    })
  }

  suspend fun load(mediaCode: String, configClient: MitanorConfigClient) {
    // Loading is published before the request, so observers see it even when the fetch fails.
    state.value = PlayerState.Loading
    val config = try {
      configClient.fetchConfig(mediaCode)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      state.value = PlayerState.Error(e.message ?: e.toString())
      return
    }
    // Without sources, the ExoPlayer keeps its previous items and only the poster and message are
    // published.
    if (config.sources.isEmpty()) {
      state.value = PlayerState.PosterOnly(config.poster, config.message)
      return
    }
    // With no license URL, drm is null and the items play without DRM. A license URL applies the
    // same ClearKey config to every item.
    val drm = config.clearKeyLicenseUrl?.let {
      MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).setLicenseUri(it).build()
    }
    exoPlayer.setMediaItems(config.sources.map { MediaItem.Builder().setUri(it).setDrmConfiguration(drm).build() })
    exoPlayer.prepare()
    // Ready is published right after prepare, before any media has buffered. It is saved in ready
    // first so that the Ended listener can restore it.
    PlayerState.Ready(config.live, config.sources.size > 1, config.message).let { ready = it; state.value = it }
  }

  fun setFullScreen(isFullScreen: Boolean) {
    this.isFullScreen = isFullScreen
    // The event is emitted even when the value has not changed.
    eventFlow.tryEmit(PlayerEvent.FullScreenChanged(isFullScreen))
  }

  /**
   * Pausing sets playWhenReady to false, and playback does not resume by itself afterward.
   */
  override fun onStop(owner: LifecycleOwner) = exoPlayer.pause()

  fun release() = exoPlayer.release()
}
