/*
 * Renders a TV detail page for one catalog title, loading its detail through the suspend `load`
 * callback and holding the result in Compose state. The page shows a failure, loading, movie or
 * show branch depending on that state. Playback never resolves a URL here: a suspend resolver
 * built from `sourceUrl` (movie id) or `episodeUrl` (episode id) is handed to `onPlay`, which
 * decides when to run it. Shows render their episodes through `episodeRowItems` as a four-column
 * grid. The movie Play button or the season's first episode holds the shared `first`
 * FocusRequester, which a delayed effect focuses once detail arrives.
 */
package com.community.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.community.tv.data.CatalogTitle
import com.community.tv.data.EpisodeItem
import com.community.tv.data.TitleDetail
import kotlinx.coroutines.delay

/** Title page for a show/movie: poster, synopsis, and (for shows) seasons with
 *  episodes. Movies show a direct Play button. Selecting a video hands a URL resolver to [onPlay]. */
@Composable
fun TitleScreen(
    title: CatalogTitle,
    load: suspend () -> TitleDetail?,
    sourceUrl: suspend (Int) -> String?,
    episodeUrl: suspend (Int) -> String?,
    onPlay: (suspend () -> String?) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)

    // These states are remembered without keys, so they live as long as this composable stays in
    // composition, and the effect below overwrites `detail` and `failed`.
    val detail = remember { mutableStateOf<TitleDetail?>(null) }
    val failed = remember { mutableStateOf(false) }
    val seasonIndex = remember { mutableIntStateOf(0) }
    // Re-runs whenever the title id changes; a null from `load` marks failure, and because the
    // `when` below tests `failed` before `d == null`, the failure text replaces the loading text.
    LaunchedEffect(title.id) {
        detail.value = load()
        failed.value = detail.value == null
    }
    val d = detail.value
    val first = remember { FocusRequester() }

    // Once the detail has loaded, move TV focus to the first playable control.
    LaunchedEffect(d?.id) {
        if (d != null) {
            // The short delay gives the newly composed button time to attach `first`;
            // `runCatching` absorbs the exception `requestFocus` throws when nothing holds the
            // requester, as with no sources or no seasons.
            delay(150)
            runCatching { first.requestFocus() }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(48.dp)) {
        Button(onClick = onBack) { Text("← Back") }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            if (!title.poster_url.isNullOrBlank()) {
                AsyncImage(
                    model = title.poster_url,
                    contentDescription = title.title,
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.High,
                    modifier = Modifier.width(220.dp).height(320.dp),
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title.title, style = MaterialTheme.typography.displaySmall)
                // Null or blank fields are dropped, so only present parts are joined; for example
                // release_date "2019-05-03" gives "2019" and languages "en,fr" become "en, fr".
                val bits = listOfNotNull(
                    d?.release_date?.takeIf { it.isNotBlank() }?.take(4),
                    d?.runtime?.takeIf { it.isNotBlank() },
                    d?.quality?.takeIf { it.isNotBlank() },
                    d?.languages?.takeIf { it.isNotBlank() }?.replace(",", ", "),
                )
                if (bits.isNotEmpty()) Text(bits.joinToString("  ·  "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                (d?.description ?: title.description)?.takeIf { it.isNotBlank() }?.let {
                    Text(it, maxLines = 5)
                }
                Spacer(Modifier.height(16.dp))

                when {
                    failed.value -> Text("Could not load this title.")
                    d == null -> Text("Loading…")
                    // Any kind other than "movie" takes the show branch.
                    d.kind == "movie" -> {
                        if (d.sources.isEmpty()) Text("No video is available for this title yet.")
                        if (d.sources.isNotEmpty()) {
                            // The source lookup runs only when `onPlay` invokes the resolver, not
                            // on click.
                            Button(
                                onClick = {
                                    onPlay { sourceUrl(d.id) }
                                },
                                modifier = Modifier.focusRequester(first),
                            ) { Text("▶  Play") }
                        }
                    }
                    else -> { // shows: season tabs + episodes
                        if (d.seasons.isEmpty()) Text("No episodes are available yet.")
                        // Tabs appear only for two or more seasons; with exactly one, the default
                        // index 0 already selects it.
                        if (d.seasons.size > 1) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                items(d.seasons.size) { i ->
                                    Button(onClick = { seasonIndex.intValue = i }) { Text(d.seasons[i].name) }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        // `getOrNull` turns an out-of-range season index into an empty list
                        // instead of throwing.
                        val episodes: List<EpisodeItem> = d.seasons.getOrNull(seasonIndex.intValue)?.episodes.orEmpty()
                        // Episodes in a wrapping grid (4 columns).
                        val rows = episodes.withIndex().chunked(4)
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Each lazy item is one row of the grid, not one episode.
                            items(rows.size, itemContent = episodeRowItems(rows, first, onPlay, episodeUrl))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the item content for the lazy column; the lambda's `r` is the row index into `rows`.
 */
private fun episodeRowItems(
    rows: List<List<IndexedValue<EpisodeItem>>>,
    first: FocusRequester,
    onPlay: (suspend () -> String?) -> Unit,
    episodeUrl: suspend (Int) -> String?,
): @Composable LazyItemScope.(Int) -> Unit = { r ->
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((index, e) in rows[r]) {
            val focus =
                if (index == 0) {
                    Modifier.focusRequester(first)
                } else {
                    Modifier
                }
            // Episodes without an id are disabled, and `episodePlayAction` also checks the id
            // before calling `onPlay`.
            Button(
                onClick = episodePlayAction(onPlay, episodeUrl, e),
                enabled = e.id != null,
                modifier = Modifier.weight(1f).then(focus),
                contentPadding = PaddingValues(8.dp, 8.dp),
            ) {
                EpisodeButtonLabel(e)
            }
        }
        // Fill the remaining slots so every row keeps four equal columns.
        val missing = 4 - rows[r].size
        repeat(missing) {
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Plays episode [e]; one without an id can't be played. */
private fun episodePlayAction(
    onPlay: (suspend () -> String?) -> Unit,
    episodeUrl: suspend (Int) -> String?,
    e: EpisodeItem,
): () -> Unit = {
    val eid = e.id
    if (eid != null) onPlay { episodeUrl(eid) }
}

/** An episode button's text. */
@Composable
private fun EpisodeButtonLabel(e: EpisodeItem) {
    Column {
        // With global_ep 7 and title "Pilot" the label reads "7. Pilot"; without global_ep only
        // the title shows.
        Text(e.global_ep?.toString()?.let { "$it. ${e.title}" } ?: e.title)
        // The runtime line appears only when it is present and not blank.
        e.runtime?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}
