package com.community.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.community.tv.data.CatalogResponse
import com.community.tv.data.CatalogTitle
import com.community.tv.data.Channel
import com.community.tv.data.HomeResponse
import com.community.tv.data.Video

/**
 * Order is start, top, end, bottom, so the top gets the extra 58dp.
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
    val ids = recentChannelIds
    val vids = recentVideoIds
    val featured = remember(home) { home.channels.filter { it.featured == 1 }.sortedBy { it.featured_order } }
    // Picked once per change of the channel data, so recomposition keeps the same hero. It is null
    // only when there are no channels at all, and then the hero row is skipped.
    val hero = remember(featured, home) { (if (featured.isNotEmpty()) featured else home.channels).randomOrNull() }
    // Keeps the order of the recent ids. Ids with no matching channel are dropped silently.
    val recent = remember(ids, home) { ids.mapNotNull { id -> home.channels.find { it.id == id } } }
    val recentVod = remember(vids, home) { vids.mapNotNull { id -> home.videos.find { it.id == id } } }
    // Takes the first 30 titles in catalog order. A null catalog gives an empty row, which is then
    // hidden.
    val movies = remember(catalog) { catalog?.titles?.filter { it.kind == "movie" }?.take(30) ?: emptyList() }
    val series = remember(catalog) { catalog?.titles?.filter { it.kind == "series" }?.take(30) ?: emptyList() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Hero: a random featured channel, or a random channel if none is featured.
        hero?.let { h -> item(key = "hero") { HeroRow(h, featured, onChannel, home) } }
        banner?.let { msg -> item(key = "banner") { BannerRow(onBanner, msg) } }
        if (recent.isNotEmpty() || recentVod.isNotEmpty()) {
            item(key = "recent") { RecentRow(recent, recentVod, onChannel, onVideo) }
        }
        if (featured.isNotEmpty()) item(key = "featured") { FeaturedRow(featured, onChannel) }
        // One row per language.
        home.languages.forEach { l ->
            val chs = home.channels.filter { it.language_id == l.id }
            // Languages with no channels get no row. Keys rely on language ids being unique.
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
    var langId by remember { mutableStateOf<Int?>(null) }
    // A null langId means all languages. Changing the filter rebuilds the rows.
    val list = remember(home, langId) { home.channels.filter { langId == null || it.language_id == langId } }
    // Split into fixed-size rows, keeping each channel's index in the full list.
    val rows = remember(list) { list.withIndex().chunked(PER_ROW) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { LiveHeader(home) }
        item { LanguageFilter(home, langId) { langId = it } }
        // Each row carries indices into the filtered list, so onChannel receives that list and the
        // index stays valid for it. Keys are row positions, not channel ids.
        items(rows.size, key = { it }) { i -> LiveRow(rows[i], onChannel, list) }
    }
}

@Composable
fun CatalogScreen(kind: String, catalog: CatalogResponse?, onOpen: (CatalogTitle) -> Unit) {
    val label = if (kind == "movie") "Movies" else "Series"
    if (catalog == null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Loading $label…") }; return }
    var genreId by remember { mutableStateOf<Int?>(null) }
    val ofKind = remember(kind, catalog) { catalog.titles.filter { it.kind == kind } }
    val shown = remember(ofKind, genreId) {
        ofKind.filter { t ->
            genreId == null || (t.genre_ids ?: "").split(",").mapNotNull { it.trim().toIntOrNull() }.contains(genreId)
        }
    }
    // Only genres that at least one title of this kind carries are offered. Picking a filter
    // therefore never empties the list by itself.
    val usedGenres = remember(ofKind, catalog) {
        val present = ofKind.flatMap { (it.genre_ids ?: "").split(",").mapNotNull { g -> g.trim().toIntOrNull() } }.toSet()
        catalog.genres.filter { it.id in present }
    }
    // Six titles per row, unlike the live grid's PER_ROW.
    val rows = remember(shown) { shown.chunked(6) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { CatalogHeader(kind, label, ofKind) }
        if (usedGenres.isNotEmpty()) item { GenreFilter(usedGenres, genreId) { genreId = it } }
        if (shown.isEmpty()) item { EmptyCatalogMessage() }
        items(rows.size, key = { it }) { i -> CatalogRow(rows[i], onOpen) }
    }
}

/* ─────────────── SEARCH ─────────────── */

@Composable
@OptIn(ExperimentalTvMaterial3Api::class)
fun SearchScreen(home: HomeResponse, catalog: CatalogResponse?, onChannel: (List<Channel>, Int) -> Unit, onTitle: (CatalogTitle) -> Unit) {
    var q by remember { mutableStateOf("") }
    val term = q.trim().lowercase()
    // Terms shorter than two characters after trimming match nothing, which avoids listing every
    // channel for a single letter.
    val chans = remember(term, home) { if (term.length < 2) emptyList() else home.channels.filter { it.name.lowercase().contains(term) } }
    val titles = remember(term, catalog) {
        if (term.length < 2) emptyList() else (catalog?.titles?.filter { it.title.lowercase().contains(term) }?.take(30) ?: emptyList())
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { SearchField(q) { q = it } }
        when {
            // The when picks only the first match. NoResults therefore appears only for terms of
            // two or more characters.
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
            // The index is the position within this row's own list, and onChannel gets that same
            // list. Keying by id assumes ids are unique within the list.
            itemsIndexed(list, key = { _, c -> c.id }) { i, c -> ChannelCard(c) { onChannel(list, i) } }
        }
    }
}

@Composable @OptIn(ExperimentalTvMaterial3Api::class)
private fun TitleRow(title: String, list: List<CatalogTitle>, onTitle: (CatalogTitle) -> Unit) {
    Column {
        SectionTitle(title)
        LazyRow(contentPadding = PaddingValues(8.dp, 12.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            items(list, key = { it.id }) { t -> TitleCard(t) { onTitle(t) } }
        }
    }
}

private const val PER_ROW = 5
