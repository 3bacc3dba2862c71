/*
 * Inflates the ExoPlayer view for the chosen surface type, adapts its controls to live media, and
 * adds a view subclass that treats a null full-screen listener in its own way.
 */
package com.mitanor.sdk.player.internal

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.media3.ui.PlayerView
import com.mitanor.sdk.player.MitanorSurfaceType
import com.mitanor.sdk.player.R

fun inflatePlayerView(context: Context, surfaceType: MitanorSurfaceType): PlayerView {
  val layout = when (surfaceType) {
    MitanorSurfaceType.SURFACE_VIEW -> R.layout.mitanor_player_surface_view
    MitanorSurfaceType.TEXTURE_VIEW -> R.layout.mitanor_player_texture_view
  }
  // The layout is inflated without a parent, and its root must be a PlayerView or the cast throws.
  return LayoutInflater.from(context).inflate(layout, null) as PlayerView
}

/** Live media gets no fast-forward, rewind, time bar or duration. */
fun applyLiveControllerUi(view: PlayerView, isLive: Boolean) {
  view.setShowFastForwardButton(!isLive)
  view.setShowRewindButton(!isLive)
  // A control missing from the layout is skipped by the safe call.
  for (id in intArrayOf(androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_duration)) {
    view.findViewById<View>(id)?.visibility = if (isLive) View.GONE else View.VISIBLE
  }
}

/** A null listener hides the fullscreen button. */
class MitanorPlayerView(context: Context, attrs: AttributeSet?) : PlayerView(context, attrs) {
  override fun setFullscreenButtonClickListener(listener: FullscreenButtonClickListener?) {
    // A null listener never reaches super and clears the controller's full-screen mode listener
    // instead.
    if (listener == null) setControllerOnFullScreenModeChangedListener(null) else super.setFullscreenButtonClickListener(listener)
  }
}
