/*
 * Renders a Compose player for one media code around a MitanorMediaPlayer, which is remembered per
 * context, offline cache and locale. Keyed effects do the setup: they attach an optional
 * controller, register the player as a lifecycle observer, release it on dispose, and load the
 * media whenever the player or media code changes. The player's state flow is collected, and each
 * state value both feeds the onState callback and picks the UI. That UI is a spinner while idle or
 * loading, a Media3 PlayerView when ready or ended, a poster with an optional banner, or an error
 * text.
 */
package com.mitanor.sdk.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.mitanor.sdk.api.MitanorConfigClient
import com.mitanor.sdk.api.internal.UserAgentTokenProvider
import com.mitanor.sdk.player.internal.MitanorComposableController
import com.mitanor.sdk.player.internal.MitanorMediaPlayer
import com.mitanor.sdk.player.internal.applyLiveControllerUi
import com.mitanor.sdk.player.internal.inflatePlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Remembers a [MitanorPlayerController] across recompositions.
 * Optional — [MitanorPlayer] manages its own internal player.
 */
@Composable
public fun rememberMitanorPlayerController(): MitanorPlayerController =
  remember { MitanorComposableController() }

/**
 * Callers may pass a controller from rememberMitanorPlayerController; any other
 * MitanorPlayerController implementation is accepted but never attached.
 */
@Composable
public fun MitanorPlayer(
  mediaCode: String,
  configClient: MitanorConfigClient,
  modifier: Modifier = Modifier,
  allowClearKeyDRMtoken: String? = null,
  offlineCache: MitanorOfflineCache? = null,
  locale: String? = null,
  advancedOptions: AdvancedPlayerOptions = AdvancedPlayerOptions(),
  surfaceType: MitanorSurfaceType = MitanorSurfaceType.SURFACE_VIEW,
  controller: MitanorPlayerController? = null,
  onState: (PlayerState) -> Unit = {},
  onFullscreenToggle: (() -> Unit)? = null,
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  // A token passed by the caller wins; otherwise configClient is cast to UserAgentTokenProvider,
  // so when no token is given it must implement that interface.
  val effectiveToken =
    allowClearKeyDRMtoken ?: (configClient as UserAgentTokenProvider).userAgentToken

  // The player is rebuilt only when context, offlineCache or locale change; a new token,
  // advancedOptions or configClient keeps the existing instance. A rebuild re-keys every effect on
  // player, so the old one is released and a fresh load starts.
  val player = remember(context, offlineCache, locale) {
    MitanorMediaPlayer(
      context = context,
      allowClearKeyDRMtoken = effectiveToken,
      advancedPlayerOptions = advancedOptions,
      offlineCache = offlineCache,
      locale = locale,
    )
  }

  // Remembered without keys, so the flag survives a player rebuild and only flips from the
  // fullscreen button listener below.
  var isFullScreen by remember { mutableStateOf(false) }

  // Only a MitanorComposableController is attached, on its own main-thread scope; the scope is
  // cancelled on dispose so its work cannot outlive the player.
  DisposableEffect(player, controller) {
    val composableController = controller as? MitanorComposableController
    if (composableController != null) {
      // SupervisorJob keeps one failing child of the controller from cancelling its other work,
      // and Dispatchers.Main runs that work on the main thread.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
      composableController.attach(player, scope)
      onDispose {
        composableController.detach()
        scope.cancel()
      }
    } else {
      // With no composable controller there is nothing to undo, but DisposableEffect still
      // requires an onDispose result.
      onDispose { }
    }
  }

  DisposableEffect(lifecycleOwner, player) {
    // The observer is removed and re-added whenever either the lifecycle owner or the player
    // changes, so exactly the current player receives lifecycle events.
    lifecycleOwner.lifecycle.addObserver(player)
    onDispose { lifecycleOwner.lifecycle.removeObserver(player) }
  }

  DisposableEffect(player) {
    // Frees the player when it leaves composition or when a rebuilt player replaces it.
    onDispose { player.release() }
  }

  // Reruns for a new player or mediaCode, cancelling the previous load; a new configClient by
  // itself does not reload.
  LaunchedEffect(player, mediaCode) {
    player.load(mediaCode = mediaCode, configClient = configClient)
  }

  // Reading the collected value subscribes this composable, so each new state emission recomposes
  // the branch below.
  val playerState = player.stateFlow.collectAsState().value

  // Keyed on the state value, so onState fires once per distinct state; an emission equal to the
  // previous state does not call it again.
  LaunchedEffect(playerState) {
    onState(playerState)
  }

  Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
    // s is smart-cast in each branch, giving access to isLive, systemMessage, posterUrl or
    // message.
    when (val s = playerState) {
      is PlayerState.Idle, is PlayerState.Loading -> {
        CircularProgressIndicator(color = Color.White)
      }
      is PlayerState.Ready -> {
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.TopStart,
        ) {
          // factory runs only when the view is first created; update reapplies the same settings
          // on later recompositions, so a changed live flag, navigation visibility or callback
          // reaches the existing view.
          AndroidView(
            factory = { ctx ->
              inflatePlayerView(ctx, surfaceType).apply {
                setPlayer(player.exoPlayer)
                useController = true
                applyLiveControllerUi(this, s.isLive)
                setShowPreviousButton(navButtonsVisible(s))
                setShowNextButton(navButtonsVisible(s))
                // With no onFullscreenToggle the listener is null, and neither isFullScreen nor
                // the player's fullscreen flag ever changes.
                setFullscreenButtonClickListener(onFullscreenToggle?.let { toggle ->
                  PlayerView.FullscreenButtonClickListener {
                    // Example: starting from false, the first tap sets true and calls
                    // player.setFullScreen(true) before the caller's toggle; the next tap reverses
                    // both.
                    isFullScreen = !isFullScreen
                    player.setFullScreen(isFullScreen)
                    toggle()
                  }
                })
              }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
              if (view.player != player.exoPlayer) view.setPlayer(player.exoPlayer)
              applyLiveControllerUi(view, s.isLive)
              view.setShowPreviousButton(navButtonsVisible(s))
              view.setShowNextButton(navButtonsVisible(s))
              view.setFullscreenButtonClickListener(onFullscreenToggle?.let { toggle ->
                PlayerView.FullscreenButtonClickListener {
                  isFullScreen = !isFullScreen
                  player.setFullScreen(isFullScreen)
                  toggle()
                }
              })
            },
          )
          // Dismissal is remembered per message text: a tap hides the banner, and a different
          // systemMessage shows again because the flag is keyed on msg.
          s.systemMessage?.let { msg ->
            var visible by remember(msg) { mutableStateOf(true) }
            if (visible) {
              Text(
                text = msg,
                modifier = Modifier
                  .align(Alignment.TopCenter)
                  .fillMaxWidth()
                  .background(Color(0xCC000000))
                  .padding(horizontal = 16.dp, vertical = 12.dp)
                  .clickable { visible = false },
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
              )
            }
          }
        }
      }
      is PlayerState.PosterOnly -> {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
          AsyncImage(
            model = s.posterUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
          )
          // Unlike the Ready banner, this message has no click handler and stays visible as long
          // as the poster is shown.
          s.message?.let { msg ->
            Text(
              text = msg,
              modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Color(0xCC000000))
                .padding(horizontal = 16.dp, vertical = 12.dp),
              color = Color.White,
              textAlign = TextAlign.Center,
              style = MaterialTheme.typography.bodyMedium,
            )
          }
        }
      }
      is PlayerState.Error -> {
        Text(
          text = s.message,
          modifier = Modifier.padding(16.dp),
          color = Color.White,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      is PlayerState.Ended -> {
        // This view is separate from the Ready one and is created fresh on entering the ended
        // state. It has no update block, live UI or fullscreen listener, so later changes to
        // callbacks do not reach it.
        AndroidView(
          factory = { ctx ->
            inflatePlayerView(ctx, surfaceType).apply {
              setPlayer(player.exoPlayer)
              useController = true
              setShowPreviousButton(navButtonsVisible(s))
              setShowNextButton(navButtonsVisible(s))
            }
          },
          modifier = Modifier.fillMaxSize(),
        )
      }
    }
  }
}

/**
 * Static preview of the loading look only; it builds no player.
 */
@Preview(showBackground = true)
@Composable
private fun MitanorPlayerLoadingPreview() {
  Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Color.White)
  }
}
