package com.community.tv

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.community.tv.data.CatalogTitle
import com.community.tv.data.Channel
import com.community.tv.data.RecentStore
import com.community.tv.data.UpdateInfo
import com.community.tv.data.Video
import com.community.tv.player.LivePlayer
import com.community.tv.player.MiniPlayer
import com.community.tv.player.VodPlayer
import com.community.tv.ui.AuthScreen
import com.community.tv.ui.BrandMark
import com.community.tv.ui.CatalogScreen
import com.community.tv.ui.Gold
import com.community.tv.ui.HomeScreen
import com.community.tv.ui.LiveScreen
import com.community.tv.ui.MessageScreen
import com.community.tv.ui.NavRail
import com.community.tv.ui.SearchScreen
import com.community.tv.ui.SplashScreen
import com.community.tv.ui.Tab
import com.community.tv.ui.TitleScreen
import com.community.tv.update.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the App composable, hosted by this activity.
        setContent { App(vm) }
    }
}

@Composable
fun App(vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stage by vm.stage.collectAsState()
    val home by vm.home.collectAsState()
    val config by vm.config.collectAsState()
    val updateState = vm.update.collectAsState()
    val update by updateState
    val catalog by vm.catalog.collectAsState()
    val mini by vm.mini.collectAsState()
    // Current full player (live channel list / VOD).
    var playing by remember { mutableStateOf<Playing?>(null) }
    // Last full player state, kept when minimized so "Open player" can restore it.
    var lastPlaying by remember { mutableStateOf<Playing?>(null) }
    var tab by remember { mutableStateOf(Tab.Home) }
    var openTitle by remember { mutableStateOf<CatalogTitle?>(null) }
    val progressState = remember { mutableStateOf<Int?>(null) }
    var progress by progressState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    val recents = remember { RecentStore(ctx) }
    // The recent lists are copied into state, so callers must reassign them after each recents
    // write for the UI to update.
    var recentChannels by remember { mutableStateOf(recents.channels) }
    var recentVideos by remember { mutableStateOf(recents.videos) }

    // Splash screen for 2.3 s on launch.
    var splash by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { delay(2300); splash = false }
    // Returning early skips everything below, so the stage effect, back handlers and later state
    // start only once the splash ends. State remembered above this line survives the switch.
    if (splash) { SplashScreen(); return }

    // This is keyed on stage, so it runs on every stage change. Leaving Ready drops any player,
    // title and tab, and each return to Ready loads the catalog unless it is already loaded.
    LaunchedEffect(stage) {
        if (stage != Stage.Ready) {
            playing = null; lastPlaying = null; openTitle = null; tab = Tab.Home
        } else {
            vm.loadCatalog()   // fetch the movie/series catalog once we're in
        }
    }

    // TV "back" behaviour:
    //   - on a non-Home tab            -> back returns to Home
    //   - on Home with a mini-player   -> back stops playback
    //   - on Home otherwise            -> back opens the exit confirm dialog
    var miniLeft by remember { mutableStateOf(false) } // corner with more room for focused UI
    // BackHandler gives priority to the enabled handler composed last, and the three stage
    // handlers are mutually exclusive by tab and mini. All of them stand aside while a player or
    // title screen is open.
    BackHandler(stage == Stage.Ready && playing == null && openTitle == null && tab != Tab.Home) { tab = Tab.Home }
    // on Home, back stops the mini-player
    BackHandler(stage == Stage.Ready && playing == null && openTitle == null && tab == Tab.Home && mini != null) { vm.stopPlayback(); lastPlaying = null }
    // pressing back again with nothing minimized opens the exit confirm
    var showExit by remember { mutableStateOf(false) }
    BackHandler(stage == Stage.Ready && playing == null && openTitle == null && tab == Tab.Home && mini == null) { showExit = true }
    // while the exit confirm is showing, back dismisses it
    BackHandler(showExit) { showExit = false }

    // The channel is recorded in recents before playback, and the state copy is refreshed so Home
    // recomposes. An index outside the list throws.
    val playChannel: (List<Channel>, Int) -> Unit = { list, i ->
        recents.watchedChannel(list[i].id)
        recentChannels = recents.channels
        playing = Playing.Live(list, i)
    }
    // Any kind other than "movie" lands on the Series tab.
    val openTitleFrom: (CatalogTitle) -> Unit = { t ->
        tab = if (t.kind == "movie") Tab.Movies else Tab.Series
        openTitle = t
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (val s = stage) {
            Stage.Loading -> MessageScreen("Loading…")
            is Stage.Failed -> MessageScreen("Something went wrong", s.message, "Try again") { vm.boot() }
            is Stage.NeedPin -> AuthScreen(
                config = config,
                savedContact = vm.savedContact,
                message = s.message,
                isError = s.isError,
                onSubmit = { contact, pin, remember -> vm.submitPin(contact, pin, remember) },
                onRequestPin = { contact -> vm.requestPin(contact) },
            )
            Stage.Displaced -> MessageScreen(
                "Signed out on this device",
                "Your account was opened on another device, which ends the session here.",
                "Watch here instead",
            ) { vm.boot() }
            is Stage.InUse -> MessageScreen(
                "Your account is in use on another device",
                "It is currently open on ${s.platform}. Close it there, wait a minute, then try again.",
                "Retry",
            ) { vm.boot() }
            Stage.Ready -> {
                // Full-screen player view (live channel or a movie/episode).
                when (val p = playing) {
                    is Playing.Live -> LivePlayer(
                        player = vm.player,
                        channels = p.channels,
                        startIndex = p.index,
                        selectedId = vm.liveChannelId,
                        resolve = { vm.channelUrl(it) },
                        onPlay = { i ->   // channel change -> refresh the mini-player label
                            val ch = p.channels[i]
                            vm.liveChannelId = ch.id
                            vm.mini.value = Mini(ch.name, true)
                            lastPlaying = Playing.Live(p.channels, i)
                        },
                        onBack = { playing = null },   // back minimizes (view clears; player keeps playing)
                    )
                    is Playing.Vod -> {
                        // A movie/episode clears the live-channel selection and labels the mini-player.
                        LaunchedEffect(p) {
                            vm.liveChannelId = null
                            vm.mini.value = Mini(p.title, false)
                            // lastPlaying gets a copy with resume = true, so "Open player" resumes
                            // rather than restarts. The key p changes for each new Playing.Vod,
                            // since every open builds a fresh resolve lambda.
                            lastPlaying = p.copy(resume = true)   // reopening resumes playback
                        }
                        VodPlayer(vm.player, p.resume, p.resolve, { playing = null })
                    }
                    null -> {
                        // Nav rail on the left, the content on the right, and
                        // Stop / Update / Sign out in a small top row.
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Picking a tab closes any open title.
                            NavRail(tab, { tab = it; openTitle = null })
                            // Track the last horizontal arrow pressed to pick the mini-player's corner.
                            Box(
                                Modifier.weight(1f).fillMaxHeight().onPreviewKeyEvent {
                                    if (it.type == KeyEventType.KeyDown) {
                                        // Moving right puts the mini-player in the left corner,
                                        // and moving left puts it in the right.
                                        if (it.key == Key.DirectionRight) miniLeft = true
                                        else if (it.key == Key.DirectionLeft) miniLeft = false
                                    }
                                    // Returning false lets the arrow key still move focus; the
                                    // handler only watches it.
                                    false
                                }
                            ) {
                                val t = openTitle
                                val h = home
                                // Banner precedence is download progress, then notice, then
                                // available update, then config.announcement. For example,
                                // progress 40 gives "Downloading update… 40% …" whatever else is
                                // set.
                                val banner = progress?.let { "Downloading update… $it%  (Android will then ask you to allow installing: choose Allow, then Install)" }
                                    ?: (notice ?: update?.let { "Update available: v${it.versionName}. Press the Update button. Android may ask you to allow the install: choose Allow, then Install." }
                                        ?: config.announcement)
                                // An open title replaces the tab content while the tab stays set,
                                // so closing the title returns to that tab. With home still null,
                                // only the top row and mini-player show.
                                if (t != null) {
                                    TitleScreen(t, { vm.titleDetail(t.id) }, { vm.sourceUrl(it) }, { vm.episodeUrl(it) },
                                        { resolve -> playing = Playing.Vod(t.title, resolve) }, { openTitle = null })
                                } else if (h != null) {
                                    when (tab) {
                                        Tab.Home -> HomeScreen(h, catalog, recentChannels, recentVideos, banner,
                                            {
                                                // Unlike the top-row button, this does nothing when
                                                // no update is already known.
                                                val u = update ?: return@HomeScreen
                                                scope.launch {
                                                    downloadAndInstall(ctx, u, progressState)
                                                    // Clearing progress after downloadAndInstall returns lets
                                                    // the banner fall back to the next message.
                                                    progress = null
                                                }
                                            }, playChannel,
                                            { v -> recents.watchedVideo(v.id); recentVideos = recents.videos
                                                playing = Playing.Vod(v.title, { resolveVideoUrl(vm, v) }) },
                                            openTitleFrom)
                                        Tab.Live -> LiveScreen(h, playChannel)
                                        Tab.Movies -> CatalogScreen("movie", catalog) { openTitle = it }
                                        Tab.Series -> CatalogScreen("series", catalog) { openTitle = it }
                                        Tab.Search -> SearchScreen(h, catalog, playChannel, openTitleFrom)
                                    }
                                }
                                // Top row with the less-frequent controls.
                                Row(
                                    Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 24.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    if (mini != null) {
                                        // If nothing was played, lastPlaying is null and this
                                        // press does nothing.
                                        TopButton("▶ Open player") { lastPlaying?.let { playing = it } }
                                        TopButton("✕ Stop") {
                                            // Clearing lastPlaying keeps "Open player" from
                                            // reopening a stopped stream.
                                            vm.stopPlayback(); lastPlaying = null
                                        }
                                    }
                                    val updateLabel = if (update != null) "⬇ Update available" else "⟳ Update"
                                    TopButton(updateLabel, if (update != null) Gold else Color.Unspecified) {
                                        // runUpdate's notice outranks the update text and
                                        // announcement in the banner.
                                        scope.launch { runUpdate(ctx, updateState, vm, noticeState, progressState) }
                                    }
                                    TopButton("Sign out") { vm.signOut() }
                                }
                                // Corner mini-player, shown only while a stream is active (mini). Its
                                // corner follows the last horizontal arrow press (miniLeft).
                                if (mini != null) {
                                    MiniPlayer(
                                        player = vm.player,
                                        label = mini!!.label,
                                        isLive = mini!!.live,
                                        modifier = Modifier
                                            .align(if (miniLeft) Alignment.BottomStart else Alignment.BottomEnd)
                                            .padding(start = 28.dp, end = 28.dp, bottom = 30.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Exit confirmation, an overlay opened by pressing back on Home.
        // Default focus sits on "Stay" so an accidental OK won't exit.
        if (showExit) {
            val stay = FocusRequester()
            // runCatching absorbs the exception requestFocus throws when the requester isn't
            // attached to a node yet.
            LaunchedEffect(Unit) { runCatching { stay.requestFocus() } }
            // Alpha 0xCC (204/255, about 80%) dims the screen behind the dialog. The overlay is
            // composed after the stage content, so it draws on top.
            Box(
                Modifier.fillMaxSize().background(Color(0xCC000000)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xFF0E2A30))
                        .padding(36.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    BrandMark(48.dp)
                    Spacer(Modifier.height(16.dp))
                    Text("Exit Shia TV Box?", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Button(
                            onClick = { showExit = false },
                            modifier = Modifier.focusRequester(stay),
                        ) { Text("Stay") }
                        // Exit only finishes when the context is an Activity; otherwise the press
                        // does nothing.
                        Button(onClick = { (ctx as? Activity)?.finish() }) { Text("Exit") }
                    }
                }
            }
        }
    }
}

// Compact label button for the top-right row of the home screen: gold fill on
// focus, translucent black at rest.
@Composable
private fun TopButton(label: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // The color argument only tints the text at rest, with Unspecified meaning white. Focus and
    // press always switch to a gold fill with dark text.
    val colors = ButtonDefaults.colors(
        containerColor = Color(0x80000000),
        contentColor = if (color == Color.Unspecified) Color.White else color,
        focusedContainerColor = Gold,
        focusedContentColor = Color(0xFF241A02),
        pressedContainerColor = Gold,
        pressedContentColor = Color(0xFF241A02),
    )
    Button(onClick = onClick, colors = colors,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text(label, fontSize = 12.sp) }
}

suspend fun resolveVideoUrl(vm: AppViewModel, v: Video): String? =
    vm.videoUrl(v.id)

/**
 * The Update button's flow: reuse the known update or check for one now, say so when there is none,
 * otherwise download it (with a live %) and open the installer, telling the user when the download
 * fails or when installs from this source must be allowed first.
 */
suspend fun runUpdate(
    ctx: Context,
    update: State<UpdateInfo?>,
    vm: AppViewModel,
    notice: MutableState<String?>,
    progress: MutableState<Int?>,
) {
    // A stored update skips the check; a fresh result is saved to vm.update so later presses reuse
    // it.
    val u = update.value ?: Updater.checkForUpdate().also { vm.update.value = it }
        ?: run { notice.value = "You're up to date (v${BuildConfig.VERSION_NAME}).";  delay(4000);  notice.value = null;  return }

    notice.value = null
    progress.value = 0
    val file = Updater.download(ctx, u) { progress.value = it }
    // Progress is cleared before the null check, so the bar hides on failure too.
    progress.value = null
    if (file == null) {
        notice.value = "The update could not be downloaded. Try again later."
        delay(4000)
        notice.value = null
        return
    }
    // When install returns false, the user must first allow installs from this source.
    if (Updater.install(ctx, file)) return
    notice.value = "Turn on “Allow from this source” for Shia TV Box, press Back, then press Update again."
    delay(10_000)
    notice.value = null
}

/** Download then hand the APK to the system installer; does nothing more when the download fails. */
suspend fun downloadAndInstall(ctx: Context, u: UpdateInfo, progress: MutableState<Int?>) {
    progress.value = 0
    val file = Updater.download(ctx, u) { progress.value = it }
    progress.value = null
    // No notice here; a failed download only leaves progress cleared.
    if (file != null) Updater.install(ctx, file)
}
