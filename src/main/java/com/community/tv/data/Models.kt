package com.community.tv.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppConfig(
    val paywallEnabled: Boolean = false,
    val lockMessage: String = "",
    val membershipUrl: String? = null,
    val announcement: String? = null,
)

@Serializable
data class Channel(
    val id: Int,
    val name: String,
    val language_id: Int? = null,
    val featured: Int = 0,
    val featured_order: Int? = null,
    val description: String? = null,
    val poster_url: String? = null,
    val logo_url: String? = null,
)

@Serializable data class Language(val id: Int, val name: String)

@Serializable data class Video(val id: Int, val title: String)

@Serializable
data class HomeResponse(
    val channels: List<Channel> = emptyList(),
    val languages: List<Language> = emptyList(),
    val videos: List<Video> = emptyList(),
)

@Serializable
data class CatalogTitle(
    val id: Int,
    val title: String,
    val kind: String,
    /** Comma-separated genre ids. */
    val genre_ids: String? = null,
    val poster_url: String? = null,
    val description: String? = null,
)

@Serializable data class Genre(val id: Int, val name: String)

@Serializable
data class CatalogResponse(val titles: List<CatalogTitle> = emptyList(), val genres: List<Genre> = emptyList())

@Serializable
data class EpisodeItem(val id: Int? = null, val title: String, val global_ep: Int? = null, val runtime: String? = null)

@Serializable data class Season(val name: String, val episodes: List<EpisodeItem> = emptyList())

@Serializable
data class TitleDetail(
    val id: Int,
    val kind: String,
    val description: String? = null,
    val release_date: String? = null,
    val runtime: String? = null,
    val quality: String? = null,
    /** Comma-separated. */
    val languages: String? = null,
    val sources: List<JsonElement> = emptyList(),
    val seasons: List<Season> = emptyList(),
)

/** A refusal's body: the reason, and for a 409 the other device's platform. */
@Serializable data class ErrorBody(val error: String? = null, val platform: String? = null)

@Serializable data class ResendRequest(val contact: String)

@Serializable
data class StartRequest(val deviceId: String, val platform: String, val model: String, val contact: String, val pin: String)

@Serializable data class SessionReply(val token: String)

@Serializable data class StreamReply(val url: String)

/** The newest app version; [url] is the APK, absolute or relative to the API base. */
@Serializable data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
