/*
 * Robolectric tests that drive MitanorPlayer inside a ComponentActivity against local HTTP
 * servers. They check its states, events, controls and ExoPlayer settings. The files map is the
 * server's route table, so configs added later are served at once, and every request is logged
 * with its path and User-Agent. Tests wait with idleUntil, which advances the main looper while
 * background threads work. They find views and Compose semantics nodes by walking the window's
 * view tree.
 */
package com.mitanor.sdk.player

import android.os.Looper
import android.provider.Settings.Global
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R
import com.mitanor.sdk.api.MitanorConfigClient
import com.mitanor.sdk.player.MitanorSurfaceType.*
import com.mitanor.sdk.player.PlayerState.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MitanorPlayerTest {
  private val requests = CopyOnWriteArrayList<String>()
  /**
   * The test reads this clip from the working directory, and it is served from the media servers
   * as /clip.wav.
   */
  private val files = mutableMapOf("/clip.wav" to File("stubs/clip.wav").readBytes())
  private val url = serve(files).url
  private val client = MitanorConfigClient(url, "token-1")
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
  private val states = mutableListOf<PlayerState>()
  private val events = mutableListOf<PlayerEvent>()
  private lateinit var controller: MitanorPlayerController
  /**
   * An animator duration scale of 0 makes animators finish at once, so UI changes do not wait on
   * animations.
   */
  init { Global.putFloat(activity.get().contentResolver, Global.ANIMATOR_DURATION_SCALE, 0f) }

  /**
   * Port 0 lets the system pick a free port. Each server started here keeps running until it is
   * stopped.
   */
  private fun serve(routes: Map<String, ByteArray>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      requests += exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("User-Agent")
      // Each response is delayed by 300 ms before it is sent.
      Thread.sleep(300)
      val body = routes[exchange.requestURI.path]
      // An unknown path gets a 404 with no body. A length of -1 tells the server that no body
      // follows.
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

  private fun config(code: String, json: String) { files["/media/$code"] = json.toByteArray() }

  /**
   * The loop advances the main looper 10 ms at a time and sleeps briefly so the server and IO
   * threads can progress. If the condition is still false after 20 seconds, check throws.
   */
  private fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < end)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }

  /**
   * Lists the view and then all of its descendants, depth first.
   */
  private fun views(view: View = activity.get().window.decorView): Sequence<View> =
    sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())

  /**
   * Reads the merged semantics nodes of the first Compose root found in the view tree.
   */
  private fun nodes() = views().filterIsInstance<ViewRootForTest>().first().semanticsOwner.getAllSemanticsNodes(true)
  private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
  private fun playerView() = views().filterIsInstance<PlayerView>().single()
  private fun exo() = playerView().player as ExoPlayer
  private fun shown(vararg ids: Int) = ids.map { playerView().findViewById<View>(it)?.visibility == View.VISIBLE }
  private fun names(items: List<Any>) = items.joinToString(" ") { it.javaClass.simpleName }
  /**
   * Reads a private field by reflection, and the !! throws when its value is null.
   */
  private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

  @Test
  fun eachMediaCodeShowsWhatItsConfigHolds() {
    config("p", """{"poster": "$url/poster.png", "message": "Soon"}""")
    config("missing", """{"sources": ["$url/gone.wav"]}""")
    config("a", """{"sources": ["$url/clip.wav"], "message": "Welcome"}""")
    var code by mutableStateOf("nope")
    var locale by mutableStateOf("en")
    activity.get().setContent { MitanorPlayer(code, client, locale = locale, onState = { states += it }) }
    idleUntil { states.lastOrNull() is Error }
    // The error's message must be the only text on screen.
    assertEquals(listOf((states.last() as Error).message), texts())
    code = "p"
    // The test waits until the poster URL has been requested, which shows that PosterOnly loads
    // the image.
    idleUntil { requests.any { it.startsWith("/poster.png") } }
    assertEquals(listOf("Soon"), texts())
    code = "missing"
    idleUntil { states.count { it is Error } == 2 }
    code = "a"
    idleUntil { states.last() is Ready }
    // missing adds Loading, Ready and then Error, because its config loads but its media URL
    // returns 404.
    assertEquals("Idle Loading Error Loading PosterOnly Loading Ready Error Loading Ready", names(states))
    // Clicking the only clickable node must remove the Welcome message.
    nodes().single { it.config.getOrNull(OnClick) != null }.config[OnClick].action!!()
    idleUntil { "Welcome" !in texts() }
    locale = "pt"
    // A new locale reloads the same code, which brings the Ready count to 3.
    idleUntil { states.count { it is Ready } == 3 }
    exo().play()
    // Stopping the activity must pause the player through its lifecycle observer.
    activity.pause().stop()
    assertFalse(exo().playWhenReady)
    val all = listOf(Idle, Loading, Ready(false, true, null), Ready(true, false, "m"), PosterOnly(null, null), Error("e"), Ended)
    // Of these states, only a Ready that is a playlist and not live may show the next and previous
    // buttons.
    assertEquals(listOf(all[2]), all.filter(::navButtonsVisible))
  }

  @Test
  fun playsWithItsSettingsAndAgainFromTheCacheAndTheControllerActsOnAPlaylist() {
    val media = serve(files)
    val clip = media.url + "/clip.wav"
    config("live", """{"sources": ["$clip"], "live": true, "clearKeyLicenseUrl": "$url/license"}""")
    config("two", """{"sources": ["$clip", "$clip"]}""")
    val cache = SimpleCache(activity.get().cacheDir, NoOpCacheEvictor(), StandaloneDatabaseProvider(activity.get()))
    var code by mutableStateOf("live")
    var toggles = 0
    activity.get().setContent {
      controller = rememberMitanorPlayerController()
      if (code != "gone") MitanorPlayer(
        code, client, offlineCache = object : MitanorOfflineCache { override fun provideCache() = cache }, locale = "pt",
        advancedOptions = AdvancedPlayerOptions(1000, 2000, 500, 700), controller = controller, onState = { states += it },
        surfaceType = if (code == "two") SURFACE_VIEW else TEXTURE_VIEW, onFullscreenToggle = { toggles += 1 }.takeIf { code == "two" },
      )
    }
    // The collectors start UNDISPATCHED so that they see the first values and events before
    // anything else runs.
    val controllerStates = mutableListOf<PlayerState>()
    MainScope().run {
      launch(start = UNDISPATCHED) { controller.events.collect { events += it } }
      launch(start = UNDISPATCHED) { controller.state.collect { controllerStates += it } }
    }
    idleUntil { controller.state.value is Ready }
    assertTrue(playerView().videoSurfaceView is TextureView)
    // For live media, fast-forward, the time bar, the duration and next are hidden. The
    // full-screen button is hidden because no toggle callback is given.
    assertEquals(List(5) { false }, shown(R.id.exo_ffwd_with_amount, R.id.exo_progress, R.id.exo_duration, R.id.exo_next, R.id.exo_fullscreen))
    assertEquals("$url/license", exo().currentMediaItem!!.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
    assertEquals(listOf("pt"), exo().trackSelectionParameters.preferredAudioLanguages)
    val loadControl = exo().field("internalPlayer").field("loadControl")
    // The buffer sizes are given in milliseconds and are stored in microseconds, so 1000 becomes
    // 1_000_000.
    assertEquals(listOf(1_000_000L, 2_000_000L, 500_000L, 700_000L),
      listOf("minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs").map { loadControl.field(it) })
    controller.play()
    idleUntil { states.last() == Ended }
    // Ended comes straight after Ready, with no Error in between.
    assertEquals(listOf(Idle, Loading, Ready(true, false, null), Ended), states)
    assertEquals(states, controllerStates)
    // Progress directly follows Playing because the poller's first update runs UNDISPATCHED.
    assertEquals("Loaded Playing Progress", names(events.take(3)))
    assertTrue(PlayerEvent.Ended in events)
    assertEquals(100f, controller.progressFlow.value.percent)
    // Every request to either server must carry token-1 as its User-Agent.
    assertTrue(requests.all { it.endsWith(" token-1") })
    // With the media server stopped, the second config's clip can only be read from the cache.
    media.stop(0)
    code = "two"
    idleUntil { states.last() is Ready }
    assertTrue(playerView().videoSurfaceView is SurfaceView)
    assertEquals(List(4) { true }, shown(R.id.exo_ffwd_with_amount, R.id.exo_progress, R.id.exo_next, R.id.exo_prev))
    controller.play()
    // The test plays to the end of the playlist, so the last item is current.
    idleUntil { states.last() == Ended }
    controller.pause()
    // Half the duration of the current item is expected to land within 50 ms of 500 ms. Leaving
    // Ended brings the saved Ready back.
    controller.seekToPercent(50f)
    idleUntil { states.last() is Ready }
    assertEquals(500.0, events.filterIsInstance<PlayerEvent.Seeked>().single().positionMs.toDouble(), 50.0)
    controller.setVolume(40)
    controller.mute()
    assertEquals(0f, exo().volume)
    controller.unmute()
    // unmute restores the 0.4 that mute saved.
    assertEquals(0.4f, exo().volume)
    controller.previous()
    assertEquals(0, exo().currentMediaItemIndex)
    controller.next()
    assertEquals(1, exo().currentMediaItemIndex)
    repeat(2) { controller.toggleFullScreen() }
    // Each click on the full-screen button calls the toggle callback and also emits a
    // FullScreenChanged event.
    repeat(2) { playerView().findViewById<View>(R.id.exo_fullscreen)!!.performClick() }
    idleUntil { events.count { it is PlayerEvent.FullScreenChanged } == 4 }
    assertEquals(listOf(true, false, true, false), events.filterIsInstance<PlayerEvent.FullScreenChanged>().map { it.isFullScreen })
    // Only the two button clicks count. Controller toggles do not call onFullscreenToggle.
    assertEquals(2, toggles)
    // Once the player leaves composition, the controller is detached, so its commands do nothing
    // and the position reads 0.
    code = "gone"
    idleUntil { views().none { it is PlayerView } }
    controller.seekTo(700)
    assertEquals(0L, controller.getCurrentPosition())
  }
}
