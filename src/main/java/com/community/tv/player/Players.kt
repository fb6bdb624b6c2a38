package com.community.tv.player

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import com.community.tv.data.Channel
import com.community.tv.ui.Gold

/** The player's picture: a SurfaceView handed to the player while it is shown. */
@Composable
private fun VideoSurface(player: ExoPlayer, modifier: Modifier) = AndroidView(
    factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
    modifier = modifier,
    onRelease = { player.clearVideoSurfaceView(it) },
)

private fun ExoPlayer.playUrl(url: String) {
    setMediaItem(MediaItem.fromUri(url))
    prepare()
    play()
}

/**
 * Full-screen live TV: channels[index], D-pad up and down to change channel, Back to minimize (the
 * stream goes on in the mini player). The channel that [selectedId] names, already playing, goes on.
 */
@Composable
fun LivePlayer(
    player: ExoPlayer,
    channels: List<Channel>,
    startIndex: Int,
    selectedId: Int?,
    resolve: suspend (Int) -> String?,
    onPlay: (Int) -> Unit,
    onBack: () -> Unit,
) {
    var index by remember { mutableIntStateOf(startIndex) }
    var failed by remember { mutableStateOf(false) }
    // The channel whose stream the player holds: at first the one that [selectedId] names.
    var current by remember { mutableStateOf(selectedId) }
    val focus = remember { FocusRequester() }
    BackHandler(onBack = onBack)
    LaunchedEffect(index) {
        val ch = channels[index]
        failed = false
        if (ch.id != current || player.currentMediaItem == null) {
            val url = resolve(ch.id)
            if (url == null) {
                failed = true
                return@LaunchedEffect
            }
            player.playUrl(url)
            current = ch.id
        }
        onPlay(index)
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).focusable().onKeyEvent {
            if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (it.key) {
                Key.DirectionUp -> index = (index - 1 + channels.size) % channels.size
                Key.DirectionDown -> index = (index + 1) % channels.size
                else -> return@onKeyEvent false
            }
            true
        },
    ) {
        VideoSurface(player, Modifier.fillMaxSize())
        Column(Modifier.padding(32.dp)) {
            Text("\u25cf  LIVE", color = Gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(channels[index].name, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            if (failed) Text("This channel can't be played right now.", color = Color(0xFFFF8A80))
            Text("▲ ▼  change channel     Back  minimize", fontSize = 14.sp, color = Color(0xFFCADAD3))
        }
    }
}

/** Full-screen movie or episode: plays from the start, or with [resume] goes on with what the player holds. */
@Composable
fun VodPlayer(player: ExoPlayer, resume: Boolean, resolve: suspend () -> String?, onBack: () -> Unit) {
    var failed by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    LaunchedEffect(resolve) {
        if (resume && player.currentMediaItem != null) {
            player.play()
            return@LaunchedEffect
        }
        val url = resolve()
        // A video that can't be played leaves no earlier stream playing under its title.
        if (url == null) { failed = true; player.clearMediaItems() } else player.playUrl(url)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(player, Modifier.fillMaxSize())
        if (failed) Text("This video can't be played right now.", Modifier.align(Alignment.Center))
    }
}

/** The corner player: a small picture with its label, and a LIVE mark for a channel. */
@Composable
fun MiniPlayer(player: ExoPlayer, label: String, isLive: Boolean, modifier: Modifier = Modifier) {
    Column(modifier.width(320.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xE6040E10))) {
        VideoSurface(player, Modifier.fillMaxWidth().aspectRatio(16 / 9f))
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isLive) {
                Text(
                    "LIVE",
                    Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFC62828)).padding(horizontal = 6.dp),
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(label, fontSize = 14.sp, maxLines = 1)
        }
    }
}
