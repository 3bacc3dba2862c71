package com.mitanor.sdk.player

import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.media3.common.C
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.ui.PlayerView
import com.mitanor.sdk.api.MitanorConfigClient
import com.mitanor.sdk.player.PlayerState.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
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
  private val files = mutableMapOf("/clip.wav" to wav())
  private val url = serve(files).url
  private val client = MitanorConfigClient(url, "token-1")
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
  private val states = mutableListOf<PlayerState>()
  private val events = CopyOnWriteArrayList<PlayerEvent>()
  private val controllerStates = CopyOnWriteArrayList<PlayerState>()
  private lateinit var controller: MitanorPlayerController

  /** Serves [routes] on this machine, each request logged with its User-Agent. */
  private fun serve(routes: Map<String, ByteArray>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
    createContext("/") { exchange ->
      requests += exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("User-Agent")
      if (exchange.requestURI.path.startsWith("/media/")) Thread.sleep(300) // Loading shows meanwhile
      val body = routes[exchange.requestURI.path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
    this
  }

  private val HttpServer.url get() = "http://127.0.0.1:${address.port}"

  /** Ten seconds of silent 8 kHz 8-bit mono PCM. */
  private fun wav() = ByteBuffer.allocate(80044).order(ByteOrder.LITTLE_ENDIAN).apply {
    put("RIFF".toByteArray()).putInt(80036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
    putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(80000)
  }.array()

  private fun config(code: String, json: String) { files["/media/$code"] = json.toByteArray() }

  private fun show(content: @Composable () -> Unit) = activity.get().setContent(content = content)

  private fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out; states $states, events $events" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }

  private fun collectFromController() = MainScope().run {
    launch(start = CoroutineStart.UNDISPATCHED) { controller.events.collect { events += it } }
    launch(start = CoroutineStart.UNDISPATCHED) { controller.state.collect { controllerStates += it } }
  }

  private fun views(view: View = activity.get().window.decorView): Sequence<View> =
    sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) } ?: emptySequence())

  private fun nodes() = views().filterIsInstance<ViewRootForTest>().first().semanticsOwner.getAllSemanticsNodes(true)
  private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
  private fun playerView() = views().filterIsInstance<PlayerView>().single()
  private fun exo() = playerView().player as ExoPlayer
  private fun shown(id: Int) = playerView().findViewById<View>(id)?.visibility == View.VISIBLE
  private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

  @Test
  fun codeWithSourcesShowsPlayerViewAndMessageThatATapHides() {
    config("a", """{"sources": ["$url/clip.wav"], "message": "Welcome"}""")
    show { MitanorPlayer("a", client, onState = { states += it }) }
    idleUntil { states.lastOrNull() is Ready }
    assertEquals(listOf(Idle, Loading, Ready(false, false, "Welcome")), states)
    playerView()
    nodes().single { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
    idleUntil { "Welcome" !in texts() }
    exo().play()
    activity.pause().stop()
    assertFalse(exo().playWhenReady)
  }

  @Test
  fun posterOnlyShowsPosterAndItsMessage() {
    config("p", """{"poster": "$url/poster.png", "message": "Soon"}""")
    show { MitanorPlayer("p", client, onState = { states += it }) }
    idleUntil { requests.any { it.startsWith("/poster.png") } }
    assertEquals(listOf(Idle, Loading, PosterOnly("$url/poster.png", "Soon")), states)
    assertEquals(listOf("Soon"), texts())
    assertTrue(nodes().none { it.config.getOrNull(SemanticsActions.OnClick) != null })
  }

  @Test
  fun unknownCodeAndMissingStreamEndInErrorAndANewCodeReloads() {
    config("missing", """{"sources": ["$url/gone.wav"]}""")
    config("a", """{"sources": ["$url/clip.wav"]}""")
    var code by mutableStateOf("nope")
    show { MitanorPlayer(code, client, onState = { states += it }) }
    idleUntil { states.lastOrNull() is Error }
    assertEquals(listOf((states.last() as Error).message), texts())
    code = "missing"
    idleUntil { states.count { it is Error } == 2 }
    code = "a"
    idleUntil { states.last() is Ready }
    assertEquals("Idle Loading Error Loading Ready Error Loading Ready", states.joinToString(" ") { it.javaClass.simpleName })
  }

  @Test
  fun playsToEndWithItsSettingsAndReportsThroughTheController() {
    config("live", """{"sources": ["$url/clip.wav"], "live": true, "clearKeyLicenseUrl": "$url/license"}""")
    show {
      controller = rememberMitanorPlayerController()
      MitanorPlayer(
        "live", client, locale = "pt", advancedOptions = AdvancedPlayerOptions(1000, 2000, 500, 700),
        surfaceType = MitanorSurfaceType.TEXTURE_VIEW, controller = controller, onState = { states += it },
      )
    }
    collectFromController()
    idleUntil { controller.state.value is Ready }
    assertTrue(playerView().videoSurfaceView is TextureView)
    assertFalse(shown(androidx.media3.ui.R.id.exo_ffwd_with_amount) || shown(androidx.media3.ui.R.id.exo_progress))
    assertFalse(shown(androidx.media3.ui.R.id.exo_next) || shown(androidx.media3.ui.R.id.exo_fullscreen))
    assertEquals("$url/license", exo().currentMediaItem!!.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
    assertEquals(listOf("pt"), exo().trackSelectionParameters.preferredAudioLanguages)
    val loadControl = exo().field("internalPlayer").field("loadControl")
    assertEquals(listOf(1_000_000L, 2_000_000L, 500_000L, 700_000L),
      listOf("minBufferUs", "maxBufferUs", "bufferForPlaybackUs", "bufferForPlaybackAfterRebufferUs").map { loadControl.field(it) })
    controller.play()
    idleUntil { states.lastOrNull() == Ended }
    assertEquals(listOf(Idle, Loading, Ready(true, false, null), Ended), states)
    assertEquals(states, controllerStates)
    assertEquals(listOf(PlayerEvent.Loaded::class, PlayerEvent.Playing::class, PlayerEvent.Progress::class),
      events.map { it::class }.distinct().take(3))
    assertTrue(PlayerEvent.Ended in events)
    assertEquals(100f, controller.progressFlow.value.percent)
    assertTrue(requests.all { it.endsWith(" token-1") })
  }

  @Test
  fun controllerCommandsActOnAPlaylistUntilThePlayerIsGone() {
    config("two", """{"sources": ["$url/clip.wav", "$url/clip.wav"]}""")
    var toggles = 0
    var playing by mutableStateOf(true)
    show {
      controller = rememberMitanorPlayerController()
      if (playing) MitanorPlayer("two", client, controller = controller, onFullscreenToggle = { toggles++ })
    }
    collectFromController()
    idleUntil { controller.state.value is Ready && controller.getDuration() > 0 }
    assertTrue(playerView().videoSurfaceView is SurfaceView)
    assertTrue(shown(androidx.media3.ui.R.id.exo_ffwd_with_amount) && shown(androidx.media3.ui.R.id.exo_progress))
    assertTrue(shown(androidx.media3.ui.R.id.exo_next) && shown(androidx.media3.ui.R.id.exo_prev))
    controller.seekToPercent(50f)
    idleUntil { events.any { it is PlayerEvent.Seeked } }
    assertEquals(5000.0, events.filterIsInstance<PlayerEvent.Seeked>().single().positionMs.toDouble(), 100.0)
    controller.setVolume(40)
    controller.mute()
    assertEquals(0f, exo().volume)
    controller.unmute()
    assertEquals(0.4f, exo().volume)
    controller.next()
    assertEquals(1, exo().currentMediaItemIndex)
    controller.previous()
    assertEquals(0, exo().currentMediaItemIndex)
    controller.toggleFullScreen()
    controller.toggleFullScreen()
    repeat(2) { playerView().findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)!!.performClick() }
    idleUntil { events.count { it is PlayerEvent.FullScreenChanged } == 4 }
    assertEquals(listOf(true, false, true, false), events.filterIsInstance<PlayerEvent.FullScreenChanged>().map { it.isFullScreen })
    assertEquals(2, toggles)
    playing = false
    idleUntil { views().none { it is PlayerView } }
    controller.seekTo(700)
    assertEquals(0L, controller.getCurrentPosition())
    assertTrue(controller.state.value is Ready)
  }

  @Test
  fun mediaPlayedWithAnOfflineCachePlaysAgainWithoutItsServer() {
    val media = serve(mapOf("/clip.wav" to wav()))
    val mediaUrl = media.url
    val cache = SimpleCache(Files.createTempDirectory("cache").toFile(), NoOpCacheEvictor(), StandaloneDatabaseProvider(activity.get()))
    config("c", """{"sources": ["$mediaUrl/clip.wav"]}""")
    config("again", """{"sources": ["$mediaUrl/clip.wav"]}""")
    var code by mutableStateOf("c")
    show { MitanorPlayer(code, client, offlineCache = object : MitanorOfflineCache { override fun provideCache() = cache }, onState = { states += it }) }
    idleUntil { states.lastOrNull() is Ready }
    exo().play()
    idleUntil { states.lastOrNull() == Ended }
    media.stop(0)
    code = "again"
    idleUntil { states.last() is Ready }
    exo().play()
    idleUntil { states.lastOrNull() == Ended }
  }

  @Test
  fun onlyAPlaylistsReadyStateShowsNavButtons() {
    val all = listOf(Idle, Loading, Ready(false, true, null), Ready(true, false, "m"), PosterOnly(null, null), Error("e"), Ended)
    assertEquals(listOf(all[2]), all.filter(::navButtonsVisible))
  }
}
