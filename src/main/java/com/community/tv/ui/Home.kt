/*
 * Builds the TV app's Compose screens: a home page of horizontal rows from a HomeResponse and an
 * optional CatalogResponse, a Live TV grid filtered by language, a movies or series grid filtered
 * by genre, and a search page. Each screen derives its lists inside remember blocks keyed on their
 * inputs, so filtering reruns only when those inputs or the screen's own filter state change.
 * Channel taps report the list they were shown in together with the position in that list; titles
 * and videos report the item itself. Shared helpers (ChannelRow, TitleRow, FilterRow) hold the
 * common row layout and the "All" chip logic.
 */
package com.community.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.community.tv.R
import com.community.tv.data.CatalogResponse
import com.community.tv.data.CatalogTitle
import com.community.tv.data.Channel
import com.community.tv.data.Genre
import com.community.tv.data.HomeResponse
import com.community.tv.data.Language
import com.community.tv.data.Video

/**
 * Start 40, top 58, end 40, bottom 40; every screen's LazyColumn uses it, so a change moves all
 * four pages.
 */
private val PagePadding = PaddingValues(40.dp, 58.dp, 40.dp, 40.dp)

/* ─────────────── Home (curated streaming rows) ─────────────── */

@Composable
@OptIn(ExperimentalTvMaterial3Api::class)
fun HomeScreen(
    home: HomeResponse, catalog: CatalogResponse?, recentChannelIds: List<Int>, recentVideoIds: List<Int>,
    banner: String?, onBanner: () -> Unit,
    onChannel: (List<Channel>, Int) -> Unit, onVideo: (Video) -> Unit, onTitle: (CatalogTitle) -> Unit,
) {
    // Only channels whose featured value is exactly 1 qualify, ordered by featured_order.
    val featured = remember(home) { home.channels.filter { it.featured == 1 }.sortedBy { it.featured_order } }
    // Keyed on home, so the random pick holds across recompositions and changes only with new
    // data; it is null only when home has no channels, which drops the hero item.
    val hero = remember(featured, home) { (if (featured.isNotEmpty()) featured else home.channels).randomOrNull() }
    // Keeps the order of recentChannelIds; ids that match no channel in home are skipped, so the
    // row can be shorter than the id list.
    val recent = remember(recentChannelIds, home) { recentChannelIds.mapNotNull { id -> home.channels.find { it.id == id } } }
    val recentVod = remember(recentVideoIds, home) { recentVideoIds.mapNotNull { id -> home.videos.find { it.id == id } } }
    // A null catalog gives an empty list, so the Movies and Series rows stay hidden until the
    // catalog loads; at most the first 30 matches in catalog order are kept.
    val movies = remember(catalog) { catalog?.titles?.filter { it.kind == "movie" }?.take(30) ?: emptyList() }
    val series = remember(catalog) { catalog?.titles?.filter { it.kind == "series" }?.take(30) ?: emptyList() }

    // Item keys are fixed strings plus "lang" with the language id, so each language id must
    // appear once in home.languages for keys to stay unique.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Hero: a random featured channel, or a random channel if none is featured.
        hero?.let { h -> item(key = "hero") { HeroRow(h, featured, onChannel, home) } }
        banner?.let { msg -> item(key = "banner") { BannerRow(onBanner, msg) } }
        // One shared row shows if either recent channels or recent videos exist.
        if (recent.isNotEmpty() || recentVod.isNotEmpty()) {
            item(key = "recent") { RecentRow(recent, recentVod, onChannel, onVideo) }
        }
        if (featured.isNotEmpty()) item(key = "featured") { FeaturedRow(featured, onChannel) }
        // One row per language.
        home.languages.forEach { l ->
            val chs = home.channels.filter { it.language_id == l.id }
            // Languages appear in home.languages order; a language with no channels gets no row,
            // and a channel whose language_id matches no listed language appears in none of them.
            if (chs.isNotEmpty()) item(key = "lang${l.id}") { LanguageRow(l, chs, onChannel) }
        }
        if (movies.isNotEmpty()) item(key = "movies") { MoviesRow(movies, onTitle) }
        if (series.isNotEmpty()) item(key = "series") { SeriesRow(series, onTitle) }
    }
}



/* ─────────────── LIVE ALL channels ─────────────── */

@Composable
@OptIn(ExperimentalTvMaterial3Api::class)
fun LiveScreen(home: HomeResponse, onChannel: (List<Channel>, Int) -> Unit) {
    // Null means all languages; the choice lives only while this screen stays in composition.
    var langId by remember { mutableStateOf<Int?>(null) }
    val list = remember(home, langId) { home.channels.filter { langId == null || it.language_id == langId } }
    // Split into fixed-size rows, keeping each channel's index in the full list.
    val rows = remember(list) { list.withIndex().chunked(PER_ROW) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { LiveHeader(home) }
        item { LanguageFilter(home, langId) { langId = it } }
        // With 12 channels and PER_ROW 5, rows hold indices 0–4, 5–9 and 10–11 under keys "r0" to
        // "r2"; keys follow row position, so after a filter change the same key shows different
        // channels.
        items(rows.size, key = { liveScreenRowKey(it) }) { i -> LiveRow(rows[i], onChannel, list) }
    }
}

/**
 * Grids titles of one kind: "movie" is labelled Movies and any other kind Series.
 */
@Composable
fun CatalogScreen(kind: String, catalog: CatalogResponse?, onOpen: (CatalogTitle) -> Unit) {
    val label = if (kind == "movie") "Movies" else "Series"
    // Returning before the remember calls means genreId is first created once the catalog arrives,
    // so it always starts at no filter.
    if (catalog == null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Loading $label…") }; return }
    var genreId by remember { mutableStateOf<Int?>(null) }
    val ofKind = remember(kind, catalog) { catalog.titles.filter { it.kind == kind } }
    val shown = remember(ofKind, genreId) {
        // genre_ids is a comma list; null counts as empty and non-numeric pieces are dropped, so "
        // 3, 7,x" yields 3 and 7 and matches genreId 7.
        ofKind.filter { t ->
            genreId == null || (t.genre_ids ?: "").split(",").mapNotNull { it.trim().toIntOrNull() }.contains(genreId)
        }
    }
    // Only genres carried by at least one title of this kind are offered, in catalog.genres order,
    // so picking one never leaves the grid empty.
    val usedGenres = remember(ofKind, catalog) {
        val present = ofKind.flatMap { (it.genre_ids ?: "").split(",").mapNotNull { g -> g.trim().toIntOrNull() } }.toSet()
        catalog.genres.filter { it.id in present }
    }
    // Six per row matches CatalogRow's six columns; 14 titles give rows of 6, 6 and 2.
    val rows = remember(shown) { shown.chunked(6) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { CatalogHeader(kind, label, ofKind) }
        if (usedGenres.isNotEmpty()) item { GenreFilter(usedGenres, genreId) { genreId = it } }
        // With no titles shown, rows is empty too, so the message is the only content under the
        // header and filter.
        if (shown.isEmpty()) item { EmptyCatalogMessage() }
        items(rows.size, key = { it }) { i -> CatalogRow(rows[i], onOpen) }
    }
}

/* ─────────────── SEARCH ─────────────── */

@Composable
@OptIn(ExperimentalTvMaterial3Api::class)
fun SearchScreen(home: HomeResponse, catalog: CatalogResponse?, onChannel: (List<Channel>, Int) -> Unit, onTitle: (CatalogTitle) -> Unit) {
    var q by remember { mutableStateOf("") }
    // Trimmed and lowercased, so " Ab " searches "ab"; under two characters nothing is searched
    // and the hint shows.
    val term = q.trim().lowercase()
    // Case-insensitive substring match on channel names with no cap, while titles below stop at
    // 30.
    val chans = remember(term, home) { if (term.length < 2) emptyList() else home.channels.filter { it.name.lowercase().contains(term) } }
    val titles = remember(term, catalog) {
        if (term.length < 2) emptyList() else (catalog?.titles?.filter { it.title.lowercase().contains(term) }?.take(30) ?: emptyList())
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { SearchField(q) { q = it } }
        when {
            term.length < 2 -> item { SearchHint() }
            chans.isEmpty() && titles.isEmpty() -> item { NoResults(q) }
        }
        if (chans.isNotEmpty()) item { ChannelResults(chans, onChannel) }
        if (titles.isNotEmpty()) item { TitleResults(titles, onTitle) }
    }
}

/* ─────────────── shared channel rows ─────────────── */

@Composable @OptIn(ExperimentalTvMaterial3Api::class)
private fun ChannelRow(title: String, list: List<Channel>, onChannel: (List<Channel>, Int) -> Unit) {
    Column {
        SectionTitle(title)
        LazyRow(contentPadding = PaddingValues(8.dp, 12.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Channel ids key the cards, so they must be unique within the list; the tap passes
            // the card's position in this list.
            itemsIndexed(list, key = { _, c -> c.id }) { i, c -> ChannelCard(c, Modifier.width(CARD_WIDTH)) { onChannel(list, i) } }
        }
    }
}

@Composable @OptIn(ExperimentalTvMaterial3Api::class)
private fun TitleRow(title: String, list: List<CatalogTitle>, onTitle: (CatalogTitle) -> Unit) {
    Column {
        SectionTitle(title)
        LazyRow(contentPadding = PaddingValues(8.dp, 12.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Title ids key the posters and must be unique within the list.
            items(list, key = { it.id }) { t -> PosterCard(t, Modifier.width(CARD_WIDTH)) { onTitle(t) } }
        }
    }
}

/**
 * Used both to chunk channels and to pad short rows in LiveRow, which keeps every Live TV row at
 * this many columns.
 */
private const val PER_ROW = 5

private val CARD_WIDTH = 240.dp

// Key for each row of the live screen list.
private fun liveScreenRowKey(index: Int): String = "r$index"

/**
 * Passes the channel's index in the whole filtered list, not its column: the second card of the
 * third row reports 11.
 */
private fun channelSelectAction(
    onChannel: (List<Channel>, Int) -> Unit,
    list: List<Channel>,
    iv: IndexedValue<Channel>,
): () -> Unit = { onChannel(list, iv.index) }

/* ─────────────── Home rows ─────────────── */

/** The hero channel; Watch now plays it within its list (the featured channels, else all). */
@Composable
fun HeroRow(hero: Channel, featured: List<Channel>, onChannel: (List<Channel>, Int) -> Unit, home: HomeResponse) {
    // indexOf finds the first equal channel, so the index points into whichever list the hero came
    // from.
    val list = if (hero in featured) featured else home.channels
    Hero(hero, { onChannel(list, list.indexOf(hero)) })
}

/** The announcement, update or download text; pressing it calls [onBanner]. */
@Composable
fun BannerRow(onBanner: () -> Unit, text: String) {
    // Spans the page width; the press goes straight to onBanner with no argument.
    Button(
        onClick = onBanner,
        modifier = Modifier.fillMaxWidth(),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(14.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color(0x33E3B54C),
            contentColor = Color.White,
            focusedContainerColor = Gold,
            focusedContentColor = Color(0xFF241A02),
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) { Text(text, modifier = Modifier.fillMaxWidth(), fontSize = 15.sp) }
}

/** Recently watched channels, then videos. */
@Composable
fun RecentRow(channels: List<Channel>, videos: List<Video>, onChannel: (List<Channel>, Int) -> Unit, onVideo: (Video) -> Unit) {
    Column {
        SectionTitle("Recently watched")
        LazyRow(contentPadding = PaddingValues(8.dp, 12.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // The "c" and "v" prefixes keep a channel and a video with the same id from sharing a
            // key in one LazyRow.
            itemsIndexed(channels, key = { _, c -> "c${c.id}" }) { i, c ->
                ChannelCard(c, Modifier.width(CARD_WIDTH)) { onChannel(channels, i) }
            }
            // Video cards have no image: the title sits in the 16:9 card with a play mark and
            // again below it on one line.
            items(videos, key = { "v${it.id}" }) { v ->
                Column(Modifier.width(CARD_WIDTH)) {
                    TvCard(onClick = { onVideo(v) }, modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f)) {
                        Box(Modifier.fillMaxSize().padding(14.dp), contentAlignment = Alignment.BottomStart) {
                            Text("▶  ${v.title}", fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 3)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(v.title, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 4.dp))
                }
            }
        }
    }
}

@Composable
fun FeaturedRow(featured: List<Channel>, onChannel: (List<Channel>, Int) -> Unit) =
    ChannelRow("Featured", featured, onChannel)

@Composable
fun LanguageRow(language: Language, channels: List<Channel>, onChannel: (List<Channel>, Int) -> Unit) =
    ChannelRow(language.name, channels, onChannel)

@Composable
fun MoviesRow(movies: List<CatalogTitle>, onTitle: (CatalogTitle) -> Unit) = TitleRow("Movies", movies, onTitle)

@Composable
fun SeriesRow(series: List<CatalogTitle>, onTitle: (CatalogTitle) -> Unit) = TitleRow("Series", series, onTitle)

/* ─────────────── Live TV and catalog pieces ─────────────── */

@Composable
fun LiveHeader(home: HomeResponse) =
    PageBanner(R.drawable.banner_live, "Live TV", "${home.channels.size} channels")

@Composable
fun CatalogHeader(kind: String, label: String, titles: List<CatalogTitle>) =
    PageBanner(if (kind == "movie") R.drawable.banner_movies else R.drawable.banner_series, label, "${titles.size} titles")

@Composable
fun LanguageFilter(home: HomeResponse, langId: Int?, onPick: (Int?) -> Unit) =
    FilterRow(home.languages.map { it.id to it.name }, langId, onPick)

@Composable
fun GenreFilter(genres: List<Genre>, genreId: Int?, onPick: (Int?) -> Unit) =
    FilterRow(genres.map { it.id to it.name }, genreId, onPick)

/** One chip per (id, name) after an "All" chip. */
@Composable
private fun FilterRow(options: List<Pair<Int, String>>, selected: Int?, onPick: (Int?) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The "All" chip stands for no filter: it shows selected only while nothing is picked, and
        // tapping it clears the choice.
        item { FilterChip("All", selected == null) { onPick(null) } }
        // Tapping a chip hands its id on, which deselects "All" and any other chip.
        items(options) { (id, name) ->
            FilterChip(
                name,
                selected == id,
                { onPick(id) }
            )
        }
    }
}

/** One row of the Live TV grid: up to PER_ROW cards, equal columns. */
@Composable
fun LiveRow(row: List<IndexedValue<Channel>>, onChannel: (List<Channel>, Int) -> Unit, list: List<Channel>) {
    // Every slot has weight 1, and the Spacers fill slots a short last row lacks, so a row of 2
    // adds 3 Spacers and its cards keep full-row width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        row.forEach { iv -> ChannelCard(iv.value, Modifier.weight(1f), channelSelectAction(onChannel, list, iv)) }
        repeat(PER_ROW - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
fun EmptyCatalogMessage() = Text("Nothing here yet.", color = Color(0xFFB7CFC4))

/** One row of the catalog grid: up to six posters, equal columns. */
@Composable
fun CatalogRow(row: List<CatalogTitle>, onOpen: (CatalogTitle) -> Unit) {
    // Same padding scheme as LiveRow, with six columns to match CatalogScreen's chunking.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        row.forEach { t -> PosterCard(t, Modifier.weight(1f)) { onOpen(t) } }
        repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/* ─────────────── Search pieces ─────────────── */

@Composable
fun SearchField(q: String, onChange: (String) -> Unit) {
    // Single-line field; the decoration box draws the placeholder beneath the inner text field
    // only while q is empty.
    BasicTextField(
        value = q,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, Color(0x99FFFFFF), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
        singleLine = true,
        cursorBrush = SolidColor(Color.White),
        decorationBox = { inner ->
            Box {
                if (q.isEmpty()) Text("Search channels, movies and series", color = Color.Gray, fontSize = 20.sp)
                inner()
            }
        },
    )
}

@Composable
fun SearchHint() = Text("Type at least two letters to search.", color = Color(0xFFB7CFC4))

@Composable
fun NoResults(q: String) = Text("No results for “${q.trim()}”.", color = Color(0xFFB7CFC4))

@Composable
fun ChannelResults(channels: List<Channel>, onChannel: (List<Channel>, Int) -> Unit) =
    ChannelRow("Channels", channels, onChannel)

@Composable
fun TitleResults(titles: List<CatalogTitle>, onTitle: (CatalogTitle) -> Unit) =
    TitleRow("Movies and series", titles, onTitle)
